package lt.lanlelin.protegus_gator.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A placeholder fragment without behaviour of its own.
 */
public class MainActivityFragment extends Fragment {

	/**
	 * Defers entirely to Fragment; any view setup for this fragment belongs here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
