/*
 * Screen built in code that edits the selected-only switch and the set of apps routed through the
 * VPN. Launcher apps are loaded once into apps and sorted. visible holds the search matches in the
 * same order as the adapter rows, so list positions index into it. selected is a working set
 * seeded from preferences or saved instance state, and it is persisted only when Save succeeds.
 */
package app.cyvevel.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class AppRoutingActivity extends Activity {
	/**
	 * id is the package name; name is the shown, searchable label.
	 */
	private record AppEntry(String id, String name) {
	}

	private final List<AppEntry> apps = new ArrayList<>();
	private final List<AppEntry> visible = new ArrayList<>();
	/**
	 * Changed by row clicks and trimmed in readApps to apps that are still launchable.
	 */
	private Set<String> selected;
	private Switch limited;
	private TextView count;
	private EditText search;
	private ListView list;
	private ArrayAdapter<String> adapter;
	private Button save;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		selected = AppRouting.selected(this);
		// Saved state overrides preferences so that unsaved edits survive recreation.
		// onSaveInstanceState always writes this list.
		if (state != null) {
			selected.clear();
			selected.addAll(state.getStringArrayList("selection"));
		}
		// Must run after selected is filled, because it drops selections that are not launcher
		// apps.
		readApps();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xfff7f9f6);
		root.setFocusableInTouchMode(true);
		// Padding is recomputed from the system insets so that the content clears the system bars,
		// plus 20dp and 8dp margins.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(dp(20) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(),
				dp(20) + insets.getSystemWindowInsetRight(), dp(8) + insets.getSystemWindowInsetBottom());
			return insets;
		});

		Button back = new Button(this);
		back.setText("‹  Назад");
		back.setAllCaps(false);
		back.setOnClickListener(v -> finish());
		root.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView title = new TextView(this);
		title.setText("Приложения через VPN");
		title.setTextSize(24);
		title.setTextColor(0xff18332c);
		title.setTypeface(null, android.graphics.Typeface.BOLD);
		root.addView(title);

		limited = new Switch(this);
		limited.setText("Только выбранные приложения");
		limited.setMinHeight(dp(52));
		limited.setChecked(state != null ? state.getBoolean("limited") : AppRouting.enabled(this));
		root.addView(limited);

		count = new TextView(this);
		count.setTextColor(0xff53655d);
		root.addView(count);

		search = new EditText(this);
		search.setSingleLine(true);
		search.setHint("Поиск приложений");
		search.setInputType(InputType.TYPE_CLASS_TEXT);
		root.addView(search);

		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
		list.setAdapter(adapter);
		// Height 0 with weight 1 gives the list the space left between the header and the save
		// button.
		root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
		list.setOnItemClickListener((parent, view, position, id) -> {
			// position indexes visible, not apps. In multiple-choice mode ListView has already
			// toggled the check when this runs.
			String app = visible.get(position).id;
			if (list.isItemChecked(position)) selected.add(app);
			else selected.remove(app);
			updateControls();
		});

		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) { filter(); }
			public void afterTextChanged(Editable s) {}
		});

		save = new Button(this);
		save.setText("Сохранить");
		save.setAllCaps(false);
		save.setOnClickListener(v -> {
			// A failed commit keeps the screen open. On success the screen closes, with a
			// reconnect hint if the VPN is running.
			if (!AppRouting.save(this, limited.isChecked(), selected)) {
				Toast.makeText(this, "Не удалось сохранить настройки", Toast.LENGTH_SHORT).show();
				return;
			}
			if (VpnState.get().running()) {
				Toast.makeText(this, "Переподключите VPN, чтобы применить выбор", Toast.LENGTH_LONG).show();
			}
			finish();
		});
		root.addView(save);

		limited.setOnCheckedChangeListener((button, enabled) -> updateControls());
		setContentView(root);
		root.requestFocus();
		// Setting restored text fires the TextWatcher, which filters. The explicit filter call
		// covers a fresh start.
		if (state != null) search.setText(state.getString("search", ""));
		filter();
		updateControls();
	}

	private void readApps() {
		PackageManager packages = getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Map<String, String> loaded = new LinkedHashMap<>();
		Map<String, Integer> labels = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (ResolveInfo item : packages.queryIntentActivities(launcher, 0)) {
			ApplicationInfo app = item.activityInfo.applicationInfo;
			// The app itself is left out because AppRouting.configure always allows it.
			if (getPackageName().equals(app.packageName)) continue;
			// putIfAbsent keeps the first label when a package has several launcher activities.
			loaded.putIfAbsent(app.packageName, app.loadLabel(packages).toString());
		}
		selected.retainAll(loaded.keySet());
		// Labels shared by several apps get the package name appended.
		for (String label : loaded.values()) labels.merge(label, 1, Integer::sum);
		// Counts are case-insensitive, so apps labelled Notes and notes in packages a.x and b.y
		// become "Notes · a.x" and "notes · b.y". Sorting then follows the current locale's
		// Collator.
		loaded.forEach((id, label) -> apps.add(new AppEntry(id, labels.get(label) > 1 ? label + " · " + id : label)));
		Collator collator = Collator.getInstance();
		Collections.sort(apps, (a, b) -> collator.compare(a.name, b.name));
	}

	/**
	 * The name is compared lowercased, but the package id is compared as typed. An empty query
	 * matches every app. Checks are cleared and re-applied from selected because row positions
	 * change after filtering.
	 */
	private void filter() {
		String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
		visible.clear();
		adapter.clear();
		for (AppEntry app : apps) {
			if (!app.name.toLowerCase(Locale.ROOT).contains(query) && !app.id.contains(query)) continue;
			visible.add(app);
			adapter.add(app.name);
		}
		list.clearChoices();
		for (int i = 0; i < visible.size(); i++) list.setItemChecked(i, selected.contains(visible.get(i).id));
	}

	/**
	 * Save is disabled only when selected-only mode is on and nothing is selected, the case that
	 * configure would reject. INVISIBLE keeps the list's weighted space, so the save button stays
	 * at the bottom.
	 */
	private void updateControls() {
		boolean enabled = limited.isChecked();
		String text = enabled ? "Выбрано: " + selected.size() + " · Остальные подключаются напрямую"
			: "Через VPN идут все приложения";
		if (VpnState.get().running()) text += "\nИзменения вступят в силу после переподключения.";
		count.setText(text);
		search.setVisibility(enabled ? View.VISIBLE : View.GONE);
		list.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		save.setEnabled(!enabled || !selected.isEmpty());
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		state.putStringArrayList("selection", new ArrayList<>(selected));
		state.putBoolean("limited", limited.isChecked());
		state.putString("search", search.getText().toString());
		super.onSaveInstanceState(state);
	}

	private int dp(int value) {
		// With density 2.75, dp(20) gives 55 pixels.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
