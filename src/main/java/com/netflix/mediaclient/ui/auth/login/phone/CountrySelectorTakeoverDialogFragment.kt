/*
 * Builds a full-screen list of countries from the shared view model's countries LiveData and sends
 * the tapped one back through handleCountryCodeSelected, then closes. The current region arrives
 * as an argument from newInstance and is used only to mark its row as selected. Each rebuild
 * clears the list first, so a new emission replaces the rows instead of appending to them.
 */
package com.netflix.mediaclient.ui.auth.login.phone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.ViewModelProvider
import com.netflix.mediaclient.ui.auth.SdkAuthViewModel
import com.netflix.mediaclient.ui.auth.SdkAuthViewModelFactory
import com.netflix.mediaclient.ui.widget.NetflixTextButton
import com.netflix.nfgsdk.R
import com.netflix.nfgsdk.internal.graphql.data.NgpLoginConfigurationQuery

/**
 * Full-screen list of the countries offered for phone sign-in. The choice goes to the shared
 * [SdkAuthViewModel], which the login dialog observes.
 */
class CountrySelectorTakeoverDialogFragment : AppCompatDialogFragment() {
    private lateinit var viewModel: SdkAuthViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies this theme in place of the default dialog theme; it must be set here, before the
        // dialog is created.
        setStyle(STYLE_NORMAL, R.style.Theme_AppCompat_DayNight_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.country_selector_dialog, container, false)
        val list: LinearLayout = root.findViewById(R.id.country_selector_list)
        // Scoped to requireActivity(), so this fragment and the other screens of the same activity
        // share one view model instance.
        viewModel = ViewModelProvider(requireActivity(), SdkAuthViewModelFactory()).get(SdkAuthViewModel::class.java)
        viewModel.countries.observe(viewLifecycleOwner) { countries -> showCountries(list, countries) }
        // Fetches only when no list has arrived yet; a list already held by the view model, for
        // example after a rotation, reaches the observer at once and is reused.
        if (viewModel.countries.value == null) viewModel.fetchLoginConfig()
        return root
    }

    private fun showCountries(list: LinearLayout, countries: List<NgpLoginConfigurationQuery.LoginCountry>) {
        val currentRegion = arguments?.getString(ARG_REGION)
        list.removeAllViews()
        for (country in countries) {
            // Countries without an ISO code are skipped, because the region serves as the row tag
            // and as the value compared for selection.
            val region = country.isoCode ?: continue
            val code = PhoneCode(region, country.name ?: "", country.phoneCode?.code ?: "")
            val row = layoutInflater.inflate(R.layout.country_selector_item, list, false) as NetflixTextButton
            // An empty name falls back to the region, and so does an unknown dial code: isoCode
            // "GB" with no name and code " 44" passes "GB" and "+44".
            row.text = getString(R.string.country_selector_entry, code.name.ifEmpty { region }, code.formattedCountryCode ?: region)
            // Case-insensitive, so an argument of "gb" still selects the "GB" row.
            row.isSelected = region.equals(currentRegion, ignoreCase = true)
            row.tag = region
            row.setOnClickListener {
                viewModel.handleCountryCodeSelected(code)
                dismiss()
            }
            list.addView(row)
        }
    }

    companion object {
        private const val ARG_REGION = "current_region"

        fun newInstance(currentRegion: String?): CountrySelectorTakeoverDialogFragment =
            CountrySelectorTakeoverDialogFragment().apply {
                arguments = Bundle().apply { putString(ARG_REGION, currentRegion) }
            }
    }
}
