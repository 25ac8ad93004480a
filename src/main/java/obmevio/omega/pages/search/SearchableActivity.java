/*
 * Hosts search. init wires any SearchView to live suggestions, and submitting a query restarts
 * this activity with ACTION_SEARCH, whose handleIntent adds a SearchFragment for the full result
 * grid. Suggestions come from CustomCursorLoader, which runs a short "search" call on the loader's
 * background thread and turns item entries into a MatrixCursor. A SimpleCursorAdapter shows that
 * cursor as two-line rows. Tapping a suggestion opens the details screen for the memId stored in
 * that row.
 */
package obmevio.omega.pages.search;

import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

import obmevio.common.R;
import obmevio.omega.Json;
import obmevio.omega.model.Mem;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.sebebe.Function;
import obmevio.omega.utils.Helpers;

import okhttp3.Response;

public class SearchableActivity extends AppCompatActivity {
  /**
   * Sent as the "details" parameter by both the fragment and the loader; the loader reads three of
   * these ids back from each result to build the second suggestion line.
   */
  public static final String[] DETAILS = { "6ZihyIJQQ02C_lbKklrVSw", "SeBoOFVlTXWzqIWlwlJWpQ", "J_idf4PaR7WBF8v-z2zaxA", "TluxwFsoTJ-4qHTm3K2yBA", "nCBZdVmwRj6gwfkgJcVwbA", "hd1OgVEIT4mm4H-8dbx_mw" };
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);  
    setContentView(R.layout.activity_searchable);
    // A recreated activity gets its results fragment back from the saved state.
    if (savedInstanceState == null) handleIntent(getIntent());
  }
  
  @Override
  protected void onNewIntent(Intent intent) {
    // setIntent must come first: handleIntent reads the query through getIntent(), so without it a
    // new search would show the previous query.
    setIntent(intent);
    handleIntent(intent);
  }
    
  /**
   * Only ACTION_SEARCH does work: it passes the "query" extra to a new SearchFragment added to the
   * container.
   */
  private void handleIntent(Intent intent) {
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      Bundle arguments = new Bundle();
      arguments.putString("query", getIntent().getStringExtra("query"));
      var searchFragment = new SearchFragment();
      searchFragment.setArguments(arguments);
      getSupportFragmentManager().beginTransaction().add(R.id.search_container, searchFragment).commit();
    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home id is the toolbar's up arrow, so up behaves the same as back.
    switch (item.getItemId()) {
      case android.R.id.home: {
	onBackPressed();
        return true;
      } 
      default: return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Returns at once when either argument is null. The adapter starts with no cursor and gets its
   * rows from the loader with id 0, which typing restarts.
   */
  public static void init(FragmentActivity activity, SearchView search) {
    if (search == null || activity == null) return;
    final var adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_2, null, new String[] {SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2}, new int[] {android.R.id.text1, android.R.id.text2});
    search.setSuggestionsAdapter(adapter);
    search.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
      @Override
      public boolean onSuggestionSelect(int position) {
        var selected = adapter.getItem(position);
        System.out.println("onSuggestionSelect: " + selected);
        // Returning true tells SearchView the selection was handled, so it skips its own handling.
        return true;
      }
      @Override
      public boolean onSuggestionClick(int position) {
        // CursorAdapter.getItem returns the cursor moved to that position, so COL_MEM reads that
        // row's memId; returning true stops SearchView's default action.
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor != null) {
          var memId = cursor.getString(CustomCursorLoader.COL_MEM);
          if (memId != null) {
            DetailsActivity.Companion.show(activity, memId);
          }
        }
        return true;
      }
    });
    LoaderManager.LoaderCallbacks<Cursor> callbacks = new LoaderManager.LoaderCallbacks<>() {
      @Override
      public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // initLoader passes null args, which gives an empty query and so an empty cursor until the
        // user types.
        var query = args == null ? "" : args.getString("filter");
        return new CustomCursorLoader(activity, query);
      }
      @Override
      public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
      }
      @Override
      public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
      }
    };
    // restartLoader below reuses id 0, so each new filter replaces the running load and only the
    // latest query's rows reach the adapter.
    activity.getLoaderManager().initLoader(0, null, callbacks);
    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
	Intent intent = new Intent(activity, SearchableActivity.class);
	intent.setAction(Intent.ACTION_SEARCH);
	// SearchManager.QUERY is the "query" key that handleIntent reads.
	intent.putExtra(SearchManager.QUERY, query);
	activity.startActivity(intent);
        // changeCursor closes the old suggestion cursor and empties the dropdown, so stale rows
        // are not left after submitting.
        search.getSuggestionsAdapter().changeCursor(null);
	return true;
      }
      @Override
      public boolean onQueryTextChange(String newText) {
        if (newText == null) return true;
        newText = newText.trim();
        // Text shorter than two characters after trimming keeps the current suggestions: "a "
        // trims to "a" and is ignored, while "ab" restarts the loader.
        if (newText.length() <= 1) return true;
        Bundle bundle = new Bundle();
        bundle.putString("filter", newText);
        activity.getLoaderManager().restartLoader(0, bundle, callbacks);
	return true;
      }
    });
  }
  public static class CustomCursorLoader extends CursorLoader {
    String query;
    public CustomCursorLoader(Context context, String query) {
      super(context);
      this.query = query;
    }

    /**
     * CursorAdapter needs the _id column; COL_MEM and COL_PERCEPTION index the last two entries.
     */
    private final String[] sAutocompleteColNames = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, "memId", "perceptionId" };
    public static final int COL_PERCEPTION = 4, COL_MEM = 3;

    @Override
    public Cursor loadInBackground() {
      final var cursor = new MatrixCursor(sAutocompleteColNames);
      // Matches the two-character minimum of onQueryTextChange and covers the empty query from
      // initLoader.
      if (query == null || query.length() <= 1) return cursor;
      try {
        // Cancellation is checked before and after the blocking request and once per entry;
        // returning null discards a load that a newer query replaced.
        if (isLoadInBackgroundCanceled()) return null;
        Response response = Function.call("search").p("text", query).p("limit", 10).p("doCleanup", true)
              .p("details", SearchableActivity.DETAILS)
              .httpCall().execute();
        if (isLoadInBackgroundCanceled()) return null;
        // The body is read as a JSON array of entries, which the request limits to 10.
        JsonNode memories = Json.INSTANCE.getMapper().readTree(response.body().string());
        var map = new HashMap<String, Mem>();
        int id = 0;
        for (var memory : memories) {
          if (isLoadInBackgroundCanceled()) {
            return null;
          }                
          var mem= new Mem(memory);
          // Entries with "p" are stored before resolve runs, so an item can refer to itself and to
          // earlier entries in the array, but not to later ones.
          if (memory.has("p")) {
            map.put(mem.id(), mem);
          }
          if (memory.has("isItem")) {
            // The second line joins up to four values through Helpers.append.
            var label = new StringBuilder(30);
            Helpers.append(label, mem.string("TluxwFsoTJ-4qHTm3K2yBA"));
            Helpers.append(label, mem.resolve(map, "nCBZdVmwRj6gwfkgJcVwbA", "craft").label());
            Helpers.append(label, mem.resolve(map, "nCBZdVmwRj6gwfkgJcVwbA", "what").label());
            Helpers.append(label, mem.resolve(map, "6ZihyIJQQ02C_lbKklrVSw").label());
            Object[] row = new Object[5];
            // id counts only added rows, so _id runs 0, 1, 2 even when non-item entries are
            // skipped.
            row[0] = id;
            row[1] = mem.label();
            row[2] = label.toString();
            row[3] = mem.id();
            row[4] = mem.perception();
            cursor.addRow(row);
            id++;
          }
        }
      } catch (Exception e) {
        // Any failure keeps the rows added so far: if the third item throws, rows 0 and 1 are
        // still returned.
        e.printStackTrace();
      }
      return cursor;
    }
  }
}
