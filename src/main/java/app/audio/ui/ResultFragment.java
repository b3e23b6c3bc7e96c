/*
 * Shows the output folders of several tools as tabs: a scrollable TabLayout bound to a ViewPager
 * whose pages are built in onViewCreated from the mode argument. Only mode 6 fills the pager; most
 * pages get their own bundle holding mode 6 and a directory from AppConfig. While the fragment
 * lives, the activity's action bar shows the result title, and onDestroy resets it to the home
 * title. The host must be a MainActivityJVC with a support action bar, since both places cast and
 * call it without checks.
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

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.media.file.AppConfig;
import mp.video.videocutter.R;
import mp.video.videocutter.act.MainActivityJVC;

public class ResultFragment extends Fragment {
    /**
     * Assigned in onViewCreated, so it is null before the view exists.
     */
    public ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jvc_f_library_result, container, false);
    }


    @Override
    public void onDestroy() {
        //change tool bar name
        ((MainActivityJVC) getActivity()).getSupportActionBar().setTitle(R.string.home);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.pager);
        // A missing key yields 0; any mode other than 6 leaves the adapter empty, and the tab
        // strip shows no tabs.
        int mode = getArguments().getInt(AppConfig.modeKey);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        if (mode == 6) {
            // Each page needs its own bundle because each one carries a different directory.
            Bundle compressArgs = new Bundle();
            Bundle cropArgs = new Bundle();
            Bundle cutterArgs = new Bundle();
            Bundle mp3Args = new Bundle();

            VideoCompressFragment compressFragment = new VideoCompressFragment();
            compressArgs.putInt(AppConfig.modeKey, 6);
            compressArgs.putString(AppConfig.pathValueKey, AppConfig.videoCompressorDir);
            compressFragment.setArguments(compressArgs);
            String compressTitle = getString(R.string.video_compress);
            pagerAdapter.fragments.add(compressFragment);
            pagerAdapter.titles.add(compressTitle);

            VideoCropFragment cropFragment = new VideoCropFragment();
            cropArgs.putInt(AppConfig.modeKey, 6);
            cropArgs.putString(AppConfig.pathValueKey, AppConfig.videoCropDir);
            cropFragment.setArguments(cropArgs);
            String cropTitle = getString(R.string.video_crop);
            pagerAdapter.fragments.add(cropFragment);
            pagerAdapter.titles.add(cropTitle);

            MediaListFragment videoCutFragment = new MediaListFragment();
            cutterArgs.putInt(AppConfig.modeKey, 6);
            cutterArgs.putString(AppConfig.pathValueKey, AppConfig.videoCutterDir);
            videoCutFragment.setArguments(cutterArgs);
            String cutterTitle = getString(R.string.videocut);
            pagerAdapter.fragments.add(videoCutFragment);
            pagerAdapter.titles.add(cutterTitle);

            // The video-to-MP3 page receives only a path and no mode.
            ExtAudioResultFragment v2mp3Fragment = new ExtAudioResultFragment();
            mp3Args.putString(AppConfig.pathValueKey, AppConfig.videoToMp3Dir);
            v2mp3Fragment.setArguments(mp3Args);
            String mp3Title = getString(R.string.videotomp3);
            pagerAdapter.fragments.add(v2mp3Fragment);
            pagerAdapter.titles.add(mp3Title);

            // The audio cutter page and the screenshot page are created without arguments.
            ExtAudioResultFragment audioCutFragment = new ExtAudioResultFragment();
            String audioCutterTitle = getString(R.string.audio_cutter);
            pagerAdapter.fragments.add(audioCutFragment);
            pagerAdapter.titles.add(audioCutterTitle);



            ScreenshotResultFragment screenshotFragment = new ScreenshotResultFragment();
            String screenshotTitle = getString(R.string.screen_capture);
            pagerAdapter.fragments.add(screenshotFragment);
            pagerAdapter.titles.add(screenshotTitle);

        }

        // The adapter must be filled and set before setupWithViewPager, which builds the tabs from
        // the adapter's page titles.
        pager.setAdapter(pagerAdapter);

        TabLayout tabs = view.findViewById(R.id.tabs);
        // Scrollable mode lets all six titles sit in one strip even when they are wider than the
        // screen.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(pager);

        //change tool bar name
        ((MainActivityJVC) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.result));
    }

    /**
     * Serves pages from two parallel lists filled by onViewCreated; index i in fragments pairs
     * with index i in titles.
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
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
