/*
 * Builds a home screen of seven tappable cards and turns each tap into a fragment transaction on
 * the host activity. onCreateView gives every card the same rounded background and sends its
 * clicks to onClick. onClick first asks the host for storage permission and only then opens the
 * chosen screen. Cards 1 to 5 and 7 open LibraryFragment with a different integer mode, and card 6
 * opens ResultFragment with mode 6 in its arguments. Each new fragment is added over this one in
 * fragment_container_view with a back-stack entry, and the action bar title is reset to the home
 * string when the view is created and on resume.
 */
package mp.video.videocutter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.media.file.AppConfig;
import app.audio.ui.LibraryFragment;
import app.audio.ui.ResultFragment;

import mp.video.videocutter.R;
import mp.video.videocutter.act.MainActivityJVC;
import mp.video.videocutter.act.PermissionActivityWithEventBusJVC;

public class FHome extends Fragment implements View.OnClickListener {

	public FHome() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.jvc_f_home, container, false);
		// One reused variable walks the seven cards; each card id must exist in jvc_f_home, or
		// findViewById returns null and the call after it throws.
		View item;
		item = view.findViewById(R.id.card_1);
		item.setBackgroundResource(R.drawable.bk_round_transparent_white);
		item.setOnClickListener(this);
		item = view.findViewById(R.id.card_2);
		item.setBackgroundResource(R.drawable.bk_round_transparent_white);
		item.setOnClickListener(this);
		item = view.findViewById(R.id.card_3);
		item.setBackgroundResource(R.drawable.bk_round_transparent_white);
		item.setOnClickListener(this);
		item = view.findViewById(R.id.card_4);
		item.setBackgroundResource(R.drawable.bk_round_transparent_white);
		item.setOnClickListener(this);
		item = view.findViewById(R.id.card_5);
		item.setBackgroundResource(R.drawable.bk_round_transparent_white);
		item.setOnClickListener(this);
		item = view.findViewById(R.id.card_6);
		item.setBackgroundResource(R.drawable.bk_round_transparent_white);
		item.setOnClickListener(this);
		item = view.findViewById(R.id.card_7);
		item.setBackgroundResource(R.drawable.bk_round_transparent_white);
		item.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		// The host must be MainActivityJVC or this cast throws; the permission calls come from its
		// PermissionActivityWithEventBusJVC type.
		PermissionActivityWithEventBusJVC act=(MainActivityJVC)getActivity();
		if (!act.hasStoragePermissions()) {
			act.requestStoragePermissions();
			// Returning here drops the tap, so after granting permission the user must tap the
			// card again.
			return;
		}
		switch (view.getId()) {
			// add rather than replace keeps this fragment under the new one, and addToBackStack
			// lets Back pop the new screen and show the home cards again.
			case R.id.card_1:
				((AppCompatActivity) getActivity()).getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container_view, LibraryFragment.newInstance(3))
						.addToBackStack("card_video_crop").commit();
				return;
			case R.id.card_2:
				((AppCompatActivity) getActivity()).getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container_view, LibraryFragment.newInstance(1))
						.addToBackStack("card_video_cut").commit();
				return;


			case R.id.card_3:
				((AppCompatActivity) getActivity()).getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container_view, LibraryFragment.newInstance(2))
						.addToBackStack("card_video_to_mp3").commit();
				return;
			case R.id.card_4:
				((AppCompatActivity) getActivity()).getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container_view, LibraryFragment.newInstance(4))
						.addToBackStack("card_audio_cut").commit();
				return;
			case R.id.card_5:
				((AppCompatActivity) getActivity()).getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container_view, LibraryFragment.newInstance(7))
						.addToBackStack("card_audio_cut").commit();
				return;
			case R.id.card_6:
				// Unlike the other cards, ResultFragment is built directly and its mode goes in
				// through the arguments Bundle under AppConfig.modeKey.
				FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction();
				ResultFragment fragment = new ResultFragment();
				Bundle args = new Bundle();
				args.putInt(AppConfig.modeKey, 6);
				fragment.setArguments(args);
				transaction.add(R.id.fragment_container_view, fragment).addToBackStack("result").commit();
				return;
			case R.id.card_7:
				((AppCompatActivity) getActivity()).getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container_view, LibraryFragment.newInstance(8))
						.addToBackStack("result").commit();
				return;
		}
	}

	/**
	 * The title is set both here and in onViewCreated; the host must be MainActivityJVC with a
	 * support action bar, or the title line throws.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainActivityJVC)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.home));
	}
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((MainActivityJVC)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.home));
	}
}
