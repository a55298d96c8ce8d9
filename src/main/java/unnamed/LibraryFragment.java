/*
 * Tabbed library screen: a ViewPager of six pages (songs, albums, artists, playlists, genres,
 * folders) linked to a TabLayout with custom tab views. TabPagerAdapter creates the pages and
 * records each page's fragment tag as it is instantiated, so getFragment can later find the live
 * fragment for a position. Page swipes and tab selection report the shown page to MainActivity as
 * its current fragment; onUserVisible forwards visibility to that page, and loadData asks every
 * instantiated page to reload. createView must run before onActivityCreated, which wires the
 * adapter, the listeners, the tab views and the toolbar. A static instance and a static viewPager
 * let callers reach the screen and jump to its first page.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.Locale;

import media.music.mp3player.musicplayer.MainActivity;

public class LibraryFragment extends BaseAdsFragment {

    /**
     * These constants equal the positions used in getItem and getPageTitle.
     */
    public static int TAB_SONGS = 0;
    public static int TAB_ALBUMS = 1;
    public static int TAB_ARTISTS = 2;
    public static int TAB_PLAYLISTS = 3;
    public static int TAB_GENRES = 4;
    public static int TAB_FOLDERS = 5;

    /**
     * newInstance always replaces this; getInstance and getInstanceAtFirstPage create it only when
     * it is null.
     */
    private static LibraryFragment instance;
    private TabPagerAdapter pagerAdapter;

    private Toolbar toolbar;
    private TabLayout tabLayout;
    /**
     * Static so getInstanceAtFirstPage can reach it; it holds the pager from the most recent
     * createView.
     */
    static ViewPager viewPager;

    public LibraryFragment() {
    }

    public static LibraryFragment newInstance() {
        instance = new LibraryFragment();
        return instance;
    }

    public static LibraryFragment getInstanceAtFirstPage() {
        if (instance == null)
            instance = new LibraryFragment();
        // Before any view has been created the pager is null, and only the instance is returned.
        if (viewPager != null)
            viewPager.setCurrentItem(0);
        return instance;
    }

    public static LibraryFragment getInstance() {
        if (instance == null)
            instance = new LibraryFragment();
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onLibraryShown();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final MainActivity mainActivity = (MainActivity) getActivity();

        // Uses the child fragment manager, so the pages belong to this fragment rather than the
        // activity.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Returns null if page 0 has not been instantiated yet, because tags are filled only in
        // instantiateItem, which then sets it.
        Fragment fragment = pagerAdapter.getFragment(0);
        mainActivity.setCurrentFragment(fragment);

        // Keeps MainActivity's current fragment in step with swipes; getFragment gives null for a
        // page not yet instantiated.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Fragment fragment = pagerAdapter.getFragment(position);
                mainActivity.setCurrentFragment(fragment);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //do nothing
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // Creates one tab per page from getPageTitle; this must come before the loop below, which
        // puts custom views on those tabs.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            @SuppressLint("NewApi")
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are styled by hand: the selected one gets white text on the tab background
                // drawable, and onTabUnselected restores the unselected colour on a transparent
                // background.
                TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tv_title_tab);
                tv.setTextColor(mainActivity.getResources().getColor(R.color.white));
                tv.setBackground(mainActivity.getResources().getDrawable(R.drawable.background_item_tab_layout));
                // Moves the pager to the tapped tab, then updates the current fragment, the menu
                // and the page's visibility handling in that order.
                viewPager.setCurrentItem(tab.getPosition());
                Fragment fragment = pagerAdapter.getFragment(tab.getPosition());
                mainActivity.setCurrentFragment(fragment);
                mainActivity.refreshMenu();
                LibraryFragment.this.onUserVisible();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tv_title_tab);
                tv.setTextColor(mainActivity.getResources().getColor(R.color.item_tablayout_unselect));
                tv.setBackgroundColor(mainActivity.getResources().getColor(android.R.color.transparent));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Each tab gets its own inflated view. Only tab 0 is given the selected style here,
        // matching the pager's first page.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.createTabView(i));
            if (i == 0) {
                TextView tv = (TextView) tab.getCustomView().findViewById(R.id.tv_title_tab);
                tv.setTextColor(mainActivity.getResources().getColor(R.color.white));

                tv.setBackground(mainActivity.getResources().getDrawable(R.drawable.background_item_tab_layout));
            }
        }

        setUpToolbar();
    }

    /**
     * Makes the library's toolbar the app bar, with the drawer button; MainActivity calls it again
     * when a detail screen that had its own toolbar closes.
     */
    public void setUpToolbar() {
        // Requires the host to be a MainActivity that exposes its DrawerLayout.
        MainActivity mainActivity = (MainActivity) getActivity();
        DrawerLayout drawer = mainActivity.getDrawerLayout();
        mainActivity.setSupportActionBar(toolbar);
        //drawer toggle
        DrawerLayout.DrawerListener drawerToggle = new NavigationDrawerToggle(mainActivity, drawer, toolbar, new int[]{Gravity.START});
        // Replaces whatever drawer listener was set before, such as one from an earlier call.
        drawer.setDrawerListener(drawerToggle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called through BaseAdsFragment's onCreateView; the fields set here are used in
        // onActivityCreated.
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // A limit of 6 covers all other five pages, so once created every page stays alive and its
        // recorded tag keeps resolving.
        viewPager.setOffscreenPageLimit(6);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        return rootView;
    }

    /**
     * Forwards visibility to the page MainActivity marks as current; a null pagerAdapter means
     * onActivityCreated has not run yet.
     */
    @Override
    public void onUserVisible() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null || pagerAdapter == null) {
            ErrorLogger.log("LibraryFragment, loadAdsEmpty, mainActivity is Null");
            return;
        }
        ErrorLogger.log("LibraryFragment, loadAdsEmpty, mainActivity||mSectionsPagerAdapter is not Null");
        // Assumes the current fragment is a BaseAdsFragment. Any other type fails with
        // ClassCastException.
        BaseAdsFragment fragment = (BaseAdsFragment) mainActivity.getCurrentFragment();
        if (fragment != null)
            fragment.onUserVisible();
    }

    @Override
    public void loadData() {
        if (pagerAdapter == null) {
            ErrorLogger.log("LibraryFragment, loadAdsEmpty, mSectionsPagerAdapter is Null");
            return;
        }
        // Pages never instantiated have no tag and are skipped; each one found must be a
        // BaseAdsFragment, or the cast throws.
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Fragment fragment = pagerAdapter.getFragment(i);
            if (fragment != null) {
                BaseAdsFragment baseFragment = (BaseAdsFragment) fragment;
                baseFragment.loadData();
            }
        }
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    /**
     * FragmentPagerAdapter keeps pages in the fragment manager under generated tags and calls
     * getItem only when no fragment exists for a position. Recording those tags in instantiateItem
     * is what lets getFragment reach live pages.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        private FragmentManager fragmentManager;

        private SparseArray<String> tags;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
            tags = new SparseArray<>();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 5 match getCount and getPageTitle; any other position yields null.
            switch (position) {
                case 0:
                    return SongListFragment.newInstance();
                case 1:
                    return AlbumsFragment.newInstance(null);
                case 2:
                    return ArtistListFragment.newInstance();
                case 3:
                    return PlaylistListFragment.newInstance();
                case 4:
                    return GenreListFragment.newInstance();
                case 5:
                    return FolderFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns either the fragment already in the manager for this position or a new one
            // from getItem.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof Fragment) {
                String tag = ((Fragment) fragment).getTag();
                ErrorLogger.log("LibraryFragment, instantiateItem fragment tag: " + tag + " position: " + position);
                // Rewritten on each instantiation; SparseArray.put replaces the previous tag for
                // the same position.
                tags.put(position, tag);
                // The shown page becomes the current fragment once it exists, which for the first
                // tab is only after onActivityCreated asked for it.
                if (position == viewPager.getCurrentItem()) {
                    ((MainActivity) getActivity()).setCurrentFragment((Fragment) fragment);
                }
            }
            return fragment;
        }

        public Fragment getFragment(int position) {
            String tag = tags.get(position);
            // No tag means the page has not been instantiated, so there is nothing to look up.
            if (tag == null) {
                return null;
            }
            return fragmentManager.findFragmentByTag(tag);
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem and getPageTitle.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased using the default locale's rules.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.titles).toUpperCase(l);
                case 1:
                    return getString(R.string.albums).toUpperCase(l);
                case 2:
                    return getString(R.string.artists).toUpperCase(l);
                case 3:
                    return getString(R.string.playlists).toUpperCase(l);
                case 4:
                    return getString(R.string.genres).toUpperCase(l);
                case 5:
                    return getString(R.string.folder).toUpperCase(l);
            }
            // Any position outside 0 to 5 gets an empty title.
            return "";
        }

        public View createTabView(int pos) {
            // Inflated without a parent, so the tab layout supplies the layout params; the title
            // is also stored as the view's tag.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_tab_custom, null);
            TextView tv = (TextView) view.findViewById(R.id.tv_title_tab);
            String title = getPageTitle(pos).toString();
            tv.setText(title);
            view.setTag(title);
            return view;
        }
    }
}
