/*
 * Shows the results of one search query as a grid inside the search screen. onCreateView makes the
 * toolbar the action bar, reads the "query" argument and builds a MemoryAdapter, whose constructor
 * sends the search request at once. The results then replace the adapter's contents and retitle
 * the toolbar. Tapping a cell opens the details screen with that item serialized as JSON, and a
 * failed request is logged and reported in a snackbar.
 */
package obmevio.omega.pages.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import obmevio.common.R;
import obmevio.omega.fragments.AdapterWithRequest;
import obmevio.omega.functions.Consumer;
import obmevio.omega.model.Mem;
import obmevio.omega.pages.details.DetailsActivity;
import obmevio.omega.sebebe.Function;
import obmevio.omega.utils.Helpers;
import obmevio.omega.utils.Logs;

public class SearchFragment extends Fragment {
  private View mRootView;
  /**
   * Goes through runOnUiThread so it can be called from any thread; the message is dropped before
   * onCreateView has set the root view, or when Helpers.isDead reports the activity.
   */
  protected void showSnackbar(final int messageId) {
    final var activity = getActivity();
    if (mRootView != null && !Helpers.isDead(activity)) {
      activity.runOnUiThread(() -> Snackbar.make(mRootView, messageId, Snackbar.LENGTH_LONG).show());
    }
  }
  private Toolbar toolbar;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  private MemoryAdapter adapter;
  public class MemoryAdapter extends AdapterWithRequest {
    String query;

    public MemoryAdapter(Context context, String query) {
      super(context);
      this.query = query;
      request();
    }

    /**
     * Sends a "search" call for the query with a limit of 500, cleanup on and the shared DETAILS
     * list, and both lists are pre-sized to that limit. The first callback sees each returned
     * node: entries carrying "p" go to the map, and entries carrying "isItem" become grid rows,
     * except the one fixed id that is left out. On completion the rows replace the adapter's
     * contents, and an IOException is logged and shown as a connection error.
     */
    public void request() {
      var map = new HashMap<String, Mem>(500);
      var memories = new ArrayList<Mem>(500);
      Function.call("search").p("text", query).p("limit", 500).p("doCleanup", true)
              .p("details", SearchableActivity.DETAILS)
              .http(SearchFragment.this, node -> {
                var mem = new Mem((ObjectNode) node);
                if (node.has("p")) {
                  map.put(mem.id(), mem);
                }
                if (!"VU60gBKwSPWa14xQXZM96A".equals(mem.id()) && node.has("isItem")) {
                  memories.add(mem);
                }
                return null;
              }, result -> {
                if (toolbar != null) {
                  toolbar.setTitle(query);
                }
                // Clearing before adding keeps a repeated request from stacking a second copy of
                // the results.
                adapter.reset();
                adapter.addAll(memories);
                notifyDataSetChanged();
              }, new Consumer<>() {
                @Override
                public void accept(IOException exception) {
                  Logs.e(this, exception);
                  showSnackbar(R.string.connection_error);
                }
              });
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_search, container, false);
    mRootView = rootView;
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    toolbar = rootView.findViewById(R.id.toolbar);
    // 255 is full opacity, so the toolbar background is drawn solid.
    toolbar.getBackground().setAlpha(255);
    toolbar.setTitle("");
    // With home-as-up enabled, the up arrow arrives as android.R.id.home, which SearchableActivity
    // treats as back.
    activity.setSupportActionBar(toolbar);
    var actionBar = activity.getSupportActionBar();
    if (actionBar != null) {    
      actionBar.setDisplayHomeAsUpEnabled(true);
    } 

    // Each view, a restored one too, builds the grid and starts the search.
    var query = getArguments().getString("query");
    toolbar.setTitle(query);
    GridView gridView = rootView.findViewById(R.id.gridview);
    gridView.setAdapter(adapter = new MemoryAdapter(gridView.getContext(), query));
    gridView.requestFocus();
    // The clicked position indexes the adapter, and that item travels as JSON under "arg_mem".
    gridView.setOnItemClickListener((parent, v, position, id) -> {
      Intent intent = new Intent(SearchFragment.this.getContext(), DetailsActivity.class);
      intent.putExtra("arg_mem", adapter.getItem(position).toJson());
	      startActivity(intent);
    });

    return rootView;
  }
}
