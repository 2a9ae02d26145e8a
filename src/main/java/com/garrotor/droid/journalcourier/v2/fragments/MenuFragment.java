package com.garrotor.droid.journalcourier.v2.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.SideMenuAdapter;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.flexibleui.FlexibleUiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The side menu of the main screen: the sections of the content hierarchy, one level at a time. A group opens its
 * sections in the list under its name (the back button returns to the level above); a section is shown when the menu
 * closes. The header's search button opens the search field, the footer's button the settings.
 */
public class MenuFragment extends VerveFragment {

    public interface SearchCallback {
        void onSearch();
    }

    private SearchCallback searchCallback;
    private View rootView;
    private ListView listView;
    private View subheader;

    public void setSearchCallback(SearchCallback searchCallback) {
        this.searchCallback = searchCallback;
    }

    private NavigationActivity getNavigation() {
        return (NavigationActivity) getActivity();
    }

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.menu_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.side_menu_list);
        subheader = inflater.inflate(R.layout.side_menu_subheader, listView, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClicked((DisplayBlock) parent.getItemAtPosition(position));
            }
        });
        rootView.findViewById(R.id.back_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUp();
            }
        });
        rootView.findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchCallback != null) {
                    searchCallback.onSearch();
                }
            }
        });
        rootView.findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigation().showSettings();
            }
        });

        FlexibleUiHandler flexibleUiHandler = VerveApplication.getInstance().getFlexibleUiHandler();
        flexibleUiHandler.applyMenuHeader(getActivity().getApplicationContext(), rootView);
        flexibleUiHandler.applyMenuFooter(rootView);
        flexibleUiHandler.applyMenuSeparator(listView);

        refreshMenuLists();
        return rootView;
    }

    /**
     * Shows the sections of the menu's present level; below the top level, the level's name heads the list and the
     * back button shows.
     */
    public void refreshMenuLists() {
        NavigationActivity navigation = getNavigation();
        if (rootView == null || navigation == null) {
            return;
        }
        DisplayBlock activeBlock = navigation.getMenuActiveBlock();
        List<DisplayBlock> blocks = new ArrayList<DisplayBlock>(activeBlock.getDisplayBlocks());
        boolean showIcons = false;
        for (DisplayBlock block : blocks) {
            showIcons |= !TextUtils.isEmpty(block.getIconStyle());
        }
        boolean topLevel = navigation.getMenuActiveParentBlockStack().isEmpty();
        listView.removeHeaderView(subheader);
        if (!topLevel) {
            ((TextView) subheader.findViewById(R.id.side_menu_sub_title_text)).setText(activeBlock.getName());
            ((ImageView) subheader.findViewById(R.id.side_menu_sub_title_icon)).setImageDrawable(
                    VerveUtils.getNavDarkIcon(activeBlock, getActivity()));
            listView.addHeaderView(subheader, null, false);
        }
        listView.setAdapter(new SideMenuAdapter(navigation, blocks, showIcons));
        rootView.findViewById(R.id.back_button_menu).setVisibility(topLevel ? View.GONE : View.VISIBLE);
        if (!topLevel) {
            VerveApplication.getInstance().getFlexibleUiHandler().applyMenuSubheader(rootView, activeBlock.getName(), activeBlock.getType());
        }
    }

    /**
     * Follows a menu entry: a group becomes the menu's present level; a section becomes the selected one (its content
     * is shown once the menu closes) unless it already is.
     */
    public void handleItemClick(DisplayBlock block) {
        NavigationActivity navigation = getNavigation();
        if (block.getDisplayBlocks().size() > 0) {
            navigation.getMenuActiveParentBlockStack().push(navigation.getMenuActiveBlock());
            navigation.setMenuActiveBlock(block);
        } else if (!block.equals(navigation.getMenuSelectedBlock())) {
            @SuppressWarnings("unchecked")
            Stack<DisplayBlock> path = (Stack<DisplayBlock>) navigation.getMenuActiveParentBlockStack().clone();
            path.push(navigation.getMenuActiveBlock());
            navigation.setMenuSelectedParentBlockStack(path);
            navigation.setMenuSelectedBlock(block);
            navigation.invalidateContentFragment();
        }
    }

    private void onMenuItemClicked(DisplayBlock block) {
        NavigationActivity navigation = getNavigation();
        if (block.getType() != null && block.getType().contains("settings")) {
            navigation.showSettings();
            return;
        }
        handleItemClick(block);
        refreshMenuLists();
        if (block.getDisplayBlocks().size() == 0) {
            navigation.closeSearch(false);
            navigation.getSlideMenuHelper().hideMenu();
        }
    }

    private void goUp() {
        NavigationActivity navigation = getNavigation();
        Stack<DisplayBlock> parents = navigation.getMenuActiveParentBlockStack();
        if (!parents.isEmpty()) {
            navigation.setMenuActiveBlock(parents.pop());
            refreshMenuLists();
        }
    }
}
