/*
 * Supplies the two pages of a tabbed pager. Position 0 gets a main settings fragment and position
 * 1 an additional settings fragment, and each tab title is read from string resources through the
 * stored context.
 */
package com.teldaria.app.t_forwarder.activity.main

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsFragment
import com.teldaria.app.t_forwarder.fragments.main_settings.MainSettingsFragment

class SimpleFragmentPagerAdapter(private val mContext: Context, fm: FragmentManager) : FragmentPagerAdapter(fm) {

    // This determines the fragment for each tab
    override fun getItem(position: Int): Fragment {
        return if (position == 0) {
            MainSettingsFragment()
        } else if (position == 1) {
            AdditionalSettingsFragment()
        } else {
            AdditionalSettingsFragment()
        }
    }

    // This determines the title for each tab
    override fun getPageTitle(position: Int): CharSequence? {
        // Positions other than 0 and 1 get a null title.
        if (position == 0) {
            return mContext.getString(R.string.general)
        } else if (position == 1) {
            return mContext.getString(R.string.additional)
        } else {
            return null
        }
    }


    /**
     * The pager asks getItem and getPageTitle only for positions below this count, so only
     * positions 0 and 1 reach the branches above.
     */
    override fun getCount(): Int {
        // Show 2 total pages.
        return 2
    }

}
