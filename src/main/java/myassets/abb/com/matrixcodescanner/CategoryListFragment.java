/*
 * Shows a searchable list of category names and, when one is tapped, swaps in a
 * ProductListFragment for that category. The three lists read from the arguments are parallel:
 * index i of categoryList names the category whose product names and product ids sit at index i of
 * the two nested lists. Setup runs in onActivityCreated, and the search box drives the adapter's
 * filter through onQueryTextChange. addFragment receives the tapped row already translated back to
 * that shared index and builds the next fragment's arguments from it.
 */
package myassets.abb.com.matrixcodescanner;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;

public class CategoryListFragment extends Fragment implements View.OnClickListener,SearchView.OnQueryTextListener {

    // for category list
    ArrayList<String> categoryList;
    // for category with product list data
    ArrayList<ArrayList<String>> categoryWithProductList;
    // for category with product id data
    ArrayList<ArrayList<String>> categoryWithIdList;

    /**
     * Holds the rows currently shown; filter narrows them, so its positions can differ from
     * indexes in categoryList.
     */
    ListViewAdapter adapter;
    ListView list;
    SearchView editSearch;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requires the creator to set arguments under these three keys; with no arguments set,
        // getArguments() returns null and this line throws.
        categoryList = getArguments().getStringArrayList("categoryList");
        categoryWithProductList = (ArrayList<ArrayList<String>>) getArguments().getSerializable("productList");
        categoryWithIdList = (ArrayList<ArrayList<String>>) getArguments().getSerializable("productListId");

        return inflater.inflate(R.layout.category_search_list, container, false);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because setUpList calls getView(), which is only non-null after onCreateView
        // has returned.
        setUpList();
    }

    private void setUpList() {
        list = getView().findViewById(R.id.categoryList);
        adapter = new ListViewAdapter(getActivity(), categoryList);
        Fragment fragment = null;

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row is looked up in the unfiltered list, which indexes the nested lists.
                addFragment(fragment, "PRODUCT", categoryList.indexOf(adapter.getItem(position)));
            }
        });
        editSearch = getView().findViewById(R.id.search);
        editSearch.setQueryHint(getString(R.string.search_hint_category));
        editSearch.setOnQueryTextListener(this);

    }

    /**
     * Expects position to be an index into categoryList, not a row of the filtered adapter. For
     * example, with categories A, B, C filtered so that only C shows, row 0 maps to position 2,
     * and the third product and id lists are sent.
     */
    public void addFragment(Fragment fragment, String TAG, int position){

        Fragment productListFragment = new ProductListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("productList", categoryWithProductList.get(position));
        args.putStringArrayList("productListId", categoryWithIdList.get(position));
        productListFragment.setArguments(args);
        fragmentManager = getActivity().getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Replace removes this fragment's view from container_layout, and the back stack entry
        // lets Back bring the category list back.
        fragmentTransaction.replace(R.id.container_layout, productListFragment, TAG)
                .addToBackStack(fragmentManager.getClass().getName()).commit();
        // Passes an empty query to the adapter's filter before leaving this screen.
        onQueryTextChange("");

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView run its default submit handling; filtering already
        // happens on each change in onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filter(newText);
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
