/*
 * Shows the user's routines in a list, with an add button, an upgrade prompt and one shared banner
 * that asks either to turn off battery optimization or to help with translation. The view binding
 * is created in onCreateView and used from onViewCreated on, where click handlers are wired, the
 * banner is chosen by updateBanners, and a LiveData observer from RoutineViewModel switches
 * between the list and the empty layout and between the add button and the upgrade prompt. Banner
 * dismissals are stored as booleans in the "naplarm_file" preferences, so they persist across
 * launches. Clicks are reported as Firebase Analytics events.
 */
package yash.naplarmuno.routines

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import app.util.AppUtils
import app.util.ThemeUtils

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import java.util.Locale

import app.dialogs.GoProDialog
import app.dialogs.TranslationDialog

import alarm.db.RoutineViewModel

import databinding.FragmentRoutinesBinding

import alarm.RoutineAdapter

import yash.naplarmuno.MainActivity
import yash.naplarmuno.R

class RoutinesFragment : Fragment() {
    private val logTag = RoutinesFragment::class.simpleName

    /**
     * Set in onCreate, so it is ready before onResume and before any click handler can log.
     */
    private lateinit var firebaseAnalytics : FirebaseAnalytics

    private var _binding: FragmentRoutinesBinding? = null
    /**
     * Non-null accessor for _binding; it throws if read before onCreateView has assigned it.
     */
    private val binding get() = _binding!!

    private lateinit var routineViewModel: RoutineViewModel
    private lateinit var routinesAdapter: RoutineAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentRoutinesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()

        // Logged on every resume, so coming back to this screen from another one counts as a new
        // screen view.
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "Schedules")
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity")
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.addRoutineButton.setOnClickListener { v ->
            v.findNavController().navigate(R.id.action_nav_routines_to_nav_create_routine)
        }

        // Called only here, so the banner is chosen once per view creation; a change made in
        // system settings shows only after the view is rebuilt.
        updateBanners()

        // Init UI for Pro
        binding.moreSchedulesButton.setOnClickListener {
            // Show the GoProDialog
            (activity as MainActivity).showFragment(GoProDialog(), "GP")

            val bundle = Bundle().apply {
                putString("trigger_reason", "Click on 'Need more Schedules?' prompt")
            }
            firebaseAnalytics.logEvent("purchase_screen_shown", bundle)
        }

        // Set up RecyclerView
        routinesAdapter = RoutineAdapter(requireContext())
        binding.routinesRecyclerView.adapter = routinesAdapter
        binding.routinesRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Set up ViewModel
        routineViewModel = ViewModelProvider(this)[RoutineViewModel::class.java]

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // rebuilt view does not get a second observer.
        routineViewModel.routines().observe(viewLifecycleOwner) { routines ->
            if (routines.isEmpty()) {
                showEmptyState()
            } else {
                showRoutineList()
                // The adapter is updated only for a non-empty list; when the list becomes empty it
                // keeps its old rows, but the RecyclerView is hidden.
                routinesAdapter.setRoutines(routines)
            }

            // An empty list always shows the add button. Example: a user without pro mode and with
            // one routine gets hideAddButton, so the "more schedules" prompt replaces the add
            // button.
            if (ThemeUtils.isProModeEnabled(requireContext()) || routines.isEmpty()) {
                showAddButton()
            } else {
                hideAddButton()
            }
        }
    }

    private fun updateBanners() {
        // Returns without touching the banner if the fragment has no context.
        val prefs = context?.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE) ?: return
        val curr = Locale.getDefault()
        val excludedLanguages = setOf("en")


        // The battery banner takes priority over the translation banner. Below API 23
        // isBatteryOptimizationDisabled returns true, so this branch is skipped there.
        if (prefs.getBoolean("show_bo_banner", true) && !isBatteryOptimizationDisabled()) {
            binding.bannerText.text = getString(R.string.s22_4)
            binding.bannerActionButton.text = getString(R.string.s22_5)

            // This dismiss button does not hide the banner directly. It opens a warning dialog,
            // and only that dialog's negative button stores the dismissal.
            binding.bannerDismissButton.setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    showBatteryWarningDialog()
                    val bundle = Bundle().apply {
                        putString("trigger_reason", "Giving Warning")
                    }
                    firebaseAnalytics.logEvent("battery_opti_banner_engagement", bundle)
                }
            }

            binding.bannerActionButton.setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val bundle = Bundle().apply {
                        putString("trigger_reason", "Clicked 'Disable Battery Optimization'")
                    }
                    firebaseAnalytics.logEvent("battery_opti_banner_engagement", bundle)
                    showBatteryOptimizationDialog()
                }
            }

        } else if (prefs.getBoolean("show_translate_banner", true) && curr.language in AppUtils.lng_codes && curr.language !in excludedLanguages) {
            // Reached only when the device language is in AppUtils.lng_codes and is not "en", and
            // the user has not dismissed this banner before.
            binding.bannerDismissButton.setOnClickListener {
                val bundle = Bundle().apply {
                    putString("trigger_reason", "Dismissed")
                }
                firebaseAnalytics.logEvent("translation_banner_engagement", bundle)

                // This shadows the outer prefs and reads them again when the button is clicked.
                val prefs = context?.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE)
                with(prefs!!.edit()) {
                    putBoolean("show_translate_banner", false)
                    apply()
                }

                // The stored flag stops the banner on later views, and hiding it here covers the
                // current one.
                binding.bannerLayout.visibility = View.GONE
            }

            binding.bannerActionButton.setOnClickListener{
                val bundle = Bundle().apply {
                    putString("trigger_reason", "Clicked 'Help Translate'")
                }
                firebaseAnalytics.logEvent("translation_banner_engagement", bundle)

                (activity as MainActivity).showFragment(TranslationDialog(), "TF")
                // No preference is written on this path, so the banner appears again the next time
                // the view is created.
                binding.bannerLayout.visibility = View.GONE
            }

            binding.bannerText.text = "This section may require better ${curr.displayLanguage} translation."
            binding.bannerActionButton.text = "HELP TRANSLATE"

            binding.bannerLayout.visibility = View.VISIBLE
        } else {
            binding.bannerLayout.visibility = View.GONE
        }

    }

    /**
     * The negative button turns the banner off for good. The positive button continues to the
     * settings dialog. It is only called inside an SDK_INT >= M check, which satisfies the API
     * requirement of showBatteryOptimizationDialog.
     */
    private fun showBatteryWarningDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.s23_11))
            .setMessage(getString(R.string.s22_2))
            .setNegativeButton(getString(R.string.s23_12)) { _, _ ->
                val bundle = Bundle().apply {
                    putString("trigger_reason", "Dismissed Warning")
                }
                firebaseAnalytics.logEvent("battery_opti_banner_engagement", bundle)

                val prefs = context?.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE)
                with(prefs!!.edit()) {
                    putBoolean("show_bo_banner", false)
                    apply()
                }

                binding.bannerLayout.visibility = View.GONE
            }
            .setPositiveButton(getString(R.string.s22_5)) { _, _ ->
                // User accepted the warning, show the battery optimization dialog
                val bundle = Bundle().apply {
                    putString("trigger_reason", "Accepted Warning")
                }
                firebaseAnalytics.logEvent("battery_opti_banner_engagement", bundle)

                showBatteryOptimizationDialog()
            }
            .show()
    }

    /**
     * Marked for API 23 because ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS and the optimization
     * check only exist from that level. Every caller checks SDK_INT first.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showBatteryOptimizationDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.s22_1))
            .setMessage(getString(R.string.s22_2) + "\n\n" + getString(R.string.s22_3) + (if (Locale.getDefault().language != "en") " (Set Naplarm to 'Don't Optimize')" else ""))
            .setNegativeButton(getString(R.string.s2_18)) { _, _ -> }
            .setPositiveButton(getString(R.string.s21_10)) { _, _ ->
                binding.bannerLayout.visibility = View.GONE

                // The toast spells out the settings path with the app's display name, because the
                // intent below opens the general list and not this app's own entry.
                val naplarm = resources.getString(R.string.app_name)
                Toast.makeText(requireContext(), "Battery Optimization -> All apps -> $naplarm -> Don't Optimize", Toast.LENGTH_LONG).show()

                // The banner is hidden but show_bo_banner is not cleared. If the user leaves
                // optimization on, the banner returns the next time the view is created.
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(intent)
            }.show()
    }

    private fun isBatteryOptimizationDisabled(): Boolean {
        // Uses the application context for both the service and the package name, so the check
        // applies to the whole app.
        val pm = requireContext().applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageName = requireContext().applicationContext.packageName

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pm.isIgnoringBatteryOptimizations(packageName)
        } else {
            // Battery optimization does not exist before API 23, so true makes updateBanners skip
            // the battery banner there.
            true
        }
    }

    /**
     * Counterpart of showEmptyState. Each one sets both views, so exactly one of the list and the
     * empty layout is visible.
     */
    private fun showRoutineList() {
        binding.emptyRoutinesLayout.visibility = View.GONE
        binding.routinesRecyclerView.visibility = View.VISIBLE
    }

    /**
     * showAddButton and hideAddButton mirror each other, so exactly one of the add button and the
     * upgrade prompt is visible at a time.
     */
    private fun showAddButton() {
        binding.addRoutineButton.visibility = View.VISIBLE
        binding.moreSchedulesLayout.visibility = View.GONE
    }

    private fun hideAddButton() {
        binding.addRoutineButton.visibility = View.GONE
        binding.moreSchedulesLayout.visibility = View.VISIBLE
    }

    private fun showEmptyState() {
        binding.emptyRoutinesLayout.visibility = View.VISIBLE
        binding.routinesRecyclerView.visibility = View.GONE
    }
}
