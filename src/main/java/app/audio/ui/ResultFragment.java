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
        int mode = getArguments().getInt(AppConfig.modeKey);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        if (mode == 6) {
            Bundle b_par0 = new Bundle();
            Bundle b_par1 = new Bundle();
            Bundle b_par2 = new Bundle();
            Bundle b_par4 = new Bundle();

            VideoCompressFragment compressFragment = new VideoCompressFragment();
            b_par0.putInt(AppConfig.modeKey, 6);
            b_par0.putString(AppConfig.pathValueKey, AppConfig.videoCompressorDir);
            compressFragment.setArguments(b_par0);
            String fragmentTitle0 = getString(R.string.video_compress);
            pagerAdapter.fragments.add(compressFragment);
            pagerAdapter.titles.add(fragmentTitle0);

            VideoCropFragment cropFragment = new VideoCropFragment();
            b_par1.putInt(AppConfig.modeKey, 6);
            b_par1.putString(AppConfig.pathValueKey, AppConfig.videoCropDir);
            cropFragment.setArguments(b_par1);
            String title0 = getString(R.string.video_crop);
            pagerAdapter.fragments.add(cropFragment);
            pagerAdapter.titles.add(title0);

            MediaListFragment videoCutFragment = new MediaListFragment();
            b_par2.putInt(AppConfig.modeKey, 6);
            b_par2.putString(AppConfig.pathValueKey, AppConfig.videoCutterDir);
            videoCutFragment.setArguments(b_par2);
            String fragmentTitle3 = getString(R.string.videocut);
            pagerAdapter.fragments.add(videoCutFragment);
            pagerAdapter.titles.add(fragmentTitle3);

            ExtAudioResultFragment v2mp3Fragment = new ExtAudioResultFragment();
            b_par4.putString(AppConfig.pathValueKey, AppConfig.videoToMp3Dir);
            v2mp3Fragment.setArguments(b_par4);
            String fragmentTitle4 = getString(R.string.videotomp3);
            pagerAdapter.fragments.add(v2mp3Fragment);
            pagerAdapter.titles.add(fragmentTitle4);

            ExtAudioResultFragment audioCutFragment = new ExtAudioResultFragment();
            String fragmentTitle5 = getString(R.string.audio_cutter);
            pagerAdapter.fragments.add(audioCutFragment);
            pagerAdapter.titles.add(fragmentTitle5);



            ScreenshotResultFragment screenshotFragment = new ScreenshotResultFragment();
            String fragmentTitle6 = getString(R.string.screen_capture);
            pagerAdapter.fragments.add(screenshotFragment);
            pagerAdapter.titles.add(fragmentTitle6);

        }

        pager.setAdapter(pagerAdapter);

        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setupWithViewPager(pager);

        //change tool bar name
        ((MainActivityJVC) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.result));
    }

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
