/*
 * Fragment with no members of its own; Dashboard puts it in rootLayout when it starts.
 */
package com.mobile.androidapprecharge;

import androidx.fragment.app.Fragment;

public class HomeFragment extends Fragment {
}
