/*
 * Shows a ViewPager whose pages depend on an integer mode passed in the arguments. newInstance
 * stores the mode, and onViewCreated reads it back. It then fills a TabPagerAdapter with child
 * fragments and their titles for that mode and attaches the adapter to the pager. The adapter
 * keeps two parallel lists that must stay the same length and order, because the page count comes
 * from the fragment list while titles are looked up by the same position. Arguments must be set
 * before the view is created, since onViewCreated reads them without a null check.
 */
package app.audio.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.media.file.AppConfig;
import mp.video.videocutter.R;

public class LibraryFragment extends Fragment {

    /**
     * Putting the mode into the arguments lets it survive fragment recreation by the system, which
     * a constructor parameter would not.
     */
    public static LibraryFragment newInstance(int mode){
        LibraryFragment fragment = new LibraryFragment();

        Bundle b = new Bundle();
        b.putInt(AppConfig.modeKey, mode);
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Assigned in onViewCreated, so it is null until the view exists.
     */
    public ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.jvc_f_library, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.pager);
        // getInt returns 0 when the key is absent; 0 or any value not listed in the switch matches
        // no case, and the pager then gets an adapter with zero pages.
        int mode = getArguments().getInt(AppConfig.modeKey);
        // The child fragment manager ties the page fragments to this fragment's lifecycle instead
        // of the activity's.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        // Modes 1, 2, 3, 7 and 8 give one video tab, 4 and 5 give three tabs, and 6 gives two song
        // tabs.
        switch (mode) {
            case 1 :
            case 2 :
            case 3 :
            case 7 :
            case 8 :
                VideoFragment videoFragment = new VideoFragment();
                Bundle videoArgs = new Bundle();
                videoArgs.putInt(AppConfig.modeKey, mode);
                videoFragment.setArguments(videoArgs);
                String title = getString(R.string.video);
                pagerAdapter.fragments.add(videoFragment);
                pagerAdapter.titles.add(title);
                break;
            case 4 :
            case 5 :

                AudioEditorFragment audioEditorFragment = new AudioEditorFragment();
                Bundle audioArgs = new Bundle();
                audioArgs.putInt(AppConfig.modeKey, mode);
                audioEditorFragment.setArguments(audioArgs);
                String audioTitle = getString(R.string.songs);
                pagerAdapter.fragments.add(audioEditorFragment);
                pagerAdapter.titles.add(audioTitle);

                RecentAudioFragment recentAudioFragment = new RecentAudioFragment();
                // The recent tab is given the same audioArgs bundle object as the editor tab, so
                // both read the same mode.
                recentAudioFragment.setArguments(audioArgs);
                String recentTitle = getString(R.string.recent);
                pagerAdapter.fragments.add(recentAudioFragment);
                pagerAdapter.titles.add(recentTitle);

                // The result tab is created without arguments.
                ExtAudioResultFragment resultFragment = new ExtAudioResultFragment();
                String resultTitle = getString(R.string.result);
                pagerAdapter.fragments.add(resultFragment);
                pagerAdapter.titles.add(resultTitle);
                break;
            case 6 :
                AudioEditorFragment songsFragment = new AudioEditorFragment();
                Bundle songsArgs = new Bundle();
                songsArgs.putInt(AppConfig.modeKey, mode);
                songsFragment.setArguments(songsArgs);
                String songsTitle = getString(R.string.songs);
                pagerAdapter.fragments.add(songsFragment);
                pagerAdapter.titles.add(songsTitle);

                // Mode 6 adds a second AudioEditorFragment with its own bundle but the same title,
                // so both tabs read as songs.
                AudioEditorFragment secondSongsFragment = new AudioEditorFragment();
                Bundle secondSongsArgs = new Bundle();
                secondSongsArgs.putInt(AppConfig.modeKey, mode);
                secondSongsFragment.setArguments(secondSongsArgs);
                String secondSongsTitle = getString(R.string.songs);
                pagerAdapter.fragments.add(secondSongsFragment);
                pagerAdapter.titles.add(secondSongsTitle);
                break;
        }

        // Both lists are complete before the adapter is set, because nothing calls
        // notifyDataSetChanged if pages are added afterwards.
        pager.setAdapter(pagerAdapter);
    }



    /**
     * Serves pages from lists that the caller fills; index i in fragments pairs with index i in
     * titles.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public final List<String> titles = new ArrayList<>();
        public final List<Fragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in onViewCreated; FragmentPagerAdapter calls this only
            // when its manager has no fragment attached yet for that position.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
