/*
 * Runs the app's main screen, which combines a navigation drawer, a tabbed pager and a shared
 * MainActivityViewModel bound to the layout. onCreate binds the layout, wires up the drawer and
 * tabs, and registers the view model observers in initEvents. It then feeds the launch intent
 * through onNewIntent, so the working state, the premium state and the extras are handled before
 * it loads the profile and chats, unless demo mode is on. Messages from the view model and the
 * base class all go through onError, which shows a toast or a snackbar depending on isActive.
 * isActive and the premium listener are set in onStart and cleared in onStop.
 */
package com.teldaria.app.t_forwarder.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.teldaria.app.t_forwarder.App
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.activity.main.SimpleFragmentPagerAdapter
import com.teldaria.app.t_forwarder.databinding.ActivityMainBinding
import com.teldaria.app.t_forwarder.extension.isTDServiceRunning
import com.teldaria.app.t_forwarder.extension.openAppStorePage
import com.teldaria.app.t_forwarder.view_model.MainActivityViewModel
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainActivity : InAppActivityActivity(),
        NavigationView.OnNavigationItemSelectedListener, InAppActivityActivity.PremiumListener {
    companion object {
        /**
         * True only between onStart and onStop. Because it sits in the companion object, it is one
         * flag for the whole process, and onError reads it to choose between a toast and a
         * snackbar.
         */
        var isActive = false
            private set
        /**
         * Set only from the "demo" intent extra in onNewIntent. It keeps its value across activity
         * instances until another intent with that extra arrives.
         */
        var isDemo = false
            private set
    }

    lateinit var viewModel: MainActivityViewModel
    var binding: ActivityMainBinding? = null
    var tvName: TextView? = null
    var tvPhone: TextView? = null
    var ivAvatar: ImageView? = null
    /**
     * Holds the latest avatar bitmap subscription so that onDestroy can dispose of it.
     */
    private var avatarSub: Disposable? = null

    /**
     * Blank messages are dropped. If there is no content view, or the activity is not started, the
     * message falls back to a toast. Snackbars are posted with runOnUiThread so that callers off
     * the main thread can use this method.
     */
    override fun onError(message: String) {
        if (message.isBlank())
            return

        val view = binding?.content?.root
        if (view == null || !isActive) {
            Toast.makeText(this, message, Toast.LENGTH_LONG)
                    .show()
        } else if (message.startsWith(getString(R.string.message_limit_has_reached))) {
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.more)) {
                        gotoMenu(2)
                    }

            runOnUiThread {
                snackbar
                        .show()
            }
        } else {
            runOnUiThread {
                Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.understand)) {

                        }
                        .show()
            }
        }
    }

    /**
     * Keeps the model and drawer in sync with the new premium state. When premium turns on, it
     * congratulates the user and moves to item 0, because item 2 is about to be hidden.
     */
    override fun onPremiumChanged(isPremium: Boolean) {
        changePremiumInModel(isPremium)
        if (isPremium) {
            AlertDialog.Builder(this@MainActivity)
                    .setMessage(
                            getString(R.string.congratulations_unlimited_version)
                    )
                    .setPositiveButton(
                            getString(R.string.yes),
                            null
                    )
                    .show()

            gotoMenu(0)
        }
    }

    /**
     * Both onNewIntent and onPremiumChanged pass through here, so the visibility of drawer item 2
     * and viewModel.isPremium always change together.
     */
    private fun changePremiumInModel(isPremium: Boolean) {
        hideOrShowUnlockingPage(isPremium)
        viewModel.isPremium.set(isPremium)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders
                .of(this)
                .get(MainActivityViewModel::class.java)
        // Set before the layout is bound, so the screen first shows the loading state. Only the
        // demo branch below clears it here.
        viewModel.isLoading.set(true)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)
        binding?.setViewModel(viewModel)
        // Each of the three header views is found through header index 0 of the navigation view.
        tvName = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById(R.id.tvName)
        tvPhone = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById(R.id.tvPhone)
        ivAvatar = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById(R.id.ivAvatar)

        findViewById<TextView>(R.id.tv_privacy_policy).movementMethod = LinkMovementMethod.getInstance()


        findViewById<TextView>(R.id.tvVersionName).text = getString(
                R.string.application_version,
                "1.4.24"
        )

        setSupportActionBar(binding?.content?.toolbar)

        val toggle = ActionBarDrawerToggle(
            this,
            binding?.drawerLayout,
            binding?.content?.toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        binding?.drawerLayout?.addDrawerListener(toggle)
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState()

        binding?.navView?.setNavigationItemSelectedListener(this)
        findViewById<Button>(R.id.btnWriteToAuthor).setOnClickListener {
            openAppStorePage(this)
        }
        findViewById<Button>(R.id.btnUnlockApp).setOnClickListener { makePurchase() }
        findViewById<Button>(R.id.btnRestoreIAP).setOnClickListener { restorePurchase() }
        val viewPager: ViewPager = findViewById(R.id.viewpager)
        val adapter = SimpleFragmentPagerAdapter(this, supportFragmentManager)
        viewPager.adapter = adapter
        val tabLayout: TabLayout = findViewById(R.id.sliding_tabs)
        tabLayout.setupWithViewPager(viewPager)

        // Selecting item 0 at startup sets the toolbar title and the selected tab, just as a user
        // tap would.
        binding?.navView?.menu?.getItem(0)?.let {
            onNavigationItemSelected(
                it
            )
        }

        initEvents()
        // The launch intent goes through the same path as later deliveries, so the show_limitation
        // and demo extras take effect on first creation. This call must come before the isDemo
        // check below.
        onNewIntent(intent)

        // Loads only on a fresh start. On recreation, the ViewModel survives the configuration
        // change and still holds its data.
        if (savedInstanceState == null) {
            if (isDemo) {
                tvName?.text = "Demo"
                tvPhone?.text = Hawk.get<String>("settings_phone")
                viewModel.isLoading.set(false)
                viewModel.hasChats.set(false)
            } else {
                viewModel.loadProfile()
                viewModel.loadChats()
                App.instance.refreshMessageCount()
            }
        }
    }

    /**
     * Sends the user to LoginActivity with needToEnterSmsCode set. This screen is finished, so
     * Back does not return to it.
     */
    override fun onNeedToEnterSMSCode() {
        super.onNeedToEnterSMSCode()
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("needToEnterSmsCode", true)
        startActivity(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Refreshes the working flag from the actual state of the service, because the service may
        // have started or stopped while the activity was away.
        binding?.viewModel?.inWorking?.set(isTDServiceRunning(this))
        changePremiumInModel(App.instance.isPremium)
        // Shows the limit message through onError, then opens drawer item 2.
        if (intent?.getBooleanExtra("show_limitation", false) == true) {
            val message = getString(R.string.message_limit_has_reached)
            onError(message)
            gotoMenu(2)
        }
        // isDemo is overwritten only when the extra is present. Otherwise the earlier value stays.
        if (intent?.hasExtra("demo") == true) {
            isDemo = intent.getBooleanExtra("demo", false)
        }
    }

    /**
     * Selects a drawer item by its position and routes it through onNavigationItemSelected, so the
     * title, the tab and the drawer closing all behave as they do for a tap.
     */
    private fun gotoMenu(index: Int) {
        binding
            ?.navView
            ?.menu
            ?.getItem(index)
            ?.let {
                onNavigationItemSelected(
                    it
                )
            }
    }

    private fun hideOrShowUnlockingPage(isPremium: Boolean) {
        // Drawer item 2 is visible only for users who are not premium.
        binding?.navView?.menu?.getItem(2)?.isVisible = !isPremium
    }

    /**
     * Back closes an open drawer first. It leaves the screen only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (binding?.drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            binding?.drawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_logout -> {
                logout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The toolbar title always takes the item's title. Main settings, about and unlock map to
     * selectedTab 0, 1 and 2. Logout only opens a confirmation and leaves the tab unchanged.
     * Returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        binding?.content?.toolbar?.title = item.title
        when (item.itemId) {
            R.id.nav_about -> viewModel.selectedTab.set(1)
            R.id.nav_logout -> logout()
            R.id.nav_main_settings -> viewModel.selectedTab.set(0)
            R.id.nav_unlock_app -> viewModel.selectedTab.set(2)
        }

        binding?.drawerLayout?.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * After confirmation, work is stopped first. In demo mode the app goes straight to login.
     * Otherwise it logs out through tdl, and the saved source and destination chat id lists are
     * deleted in its callback.
     */
    private fun logout() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.warning_logout_message))
                .setPositiveButton(
                        getString(R.string.yes)
                ) { _, _ ->
                    viewModel.stopWork()
                    if (App.instance.isDemo)
                        onNeedToAuthorization()
                    else
                        tdl.logout {
                            Hawk.delete("source_chat_ids")
                            Hawk.delete("destination_chat_ids")
                        }
                }
                .setNegativeButton(getString(R.string.No), null)
                .show()
    }

    override fun onNeedToAuthorization() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun initEvents() {
        // Null values and a fab with no drawable are ignored. A true value shows the play-to-pause
        // animation and a false value shows pause-to-play, and the animation starts only if the
        // drawable is Animatable.
        viewModel.onWorkStatusEvent.observe(this, Observer {
            it ?: return@Observer

            if (binding?.content?.fab?.drawable == null)
                return@Observer

            if (it)
                binding?.content?.fab?.setImageResource(R.drawable.anim_play_to_pause)
            else
                binding?.content?.fab?.setImageResource(R.drawable.anim_pause_to_play)

            (binding?.content?.fab?.drawable as? Animatable)?.start()
        })

        // Shows the name as "first last" and the phone number. If there is a small profile photo,
        // it is decoded on the io scheduler and set on the main thread. Failures are only printed.
        viewModel.onGotProfileEvent.observe(this, Observer {
            it ?: return@Observer

            runOnUiThread {
                tvName?.text = String.format("%s %s", it.firstName, it.lastName)
                tvPhone?.text = it.phoneNumber
                // Users without a profile photo keep the default avatar
                val photoId = it.profilePhoto?.small?.id ?: return@runOnUiThread
                avatarSub = App.instance
                        .tdHelper
                        .getPhotoFile(photoId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ bitmap ->
                            findViewById<NavigationView>(R.id.nav_view)
                                    .getHeaderView(0)
                                    .findViewById<CircularImageView>(R.id.ivAvatar)
                                    .setImageBitmap(bitmap)
                        }, { err -> err.printStackTrace() })
            }
        })
        // Null error values are skipped, and every other message goes through onError.
        viewModel.onErrorEvent.observe(this, Observer {
            it?.let { message ->
                onError(message)
            }
        })

        // Any unlock event opens drawer item 2, whatever its value.
        viewModel.unlockAppEvent.observe(this, Observer {
            gotoMenu(2)
        })
    }

    override fun onTDServiceStart() {
        viewModel.inWorking.set(true)
    }

    override fun onTDServiceDestroy() {
        viewModel.inWorking.set(false)
    }

    /**
     * Refreshes purchases first, then pushes the three counts into the view model on the UI
     * thread, because this callback may arrive from another thread.
     */
    override fun onMessageCountsHasChanged(
        sentTodayMessageCount: Int,
        messageLeftCount: Int,
        messageLimit: Int
    ) {
        refreshPurchases()
        runOnUiThread {
            viewModel.setSentMessageCount(sentTodayMessageCount)
            viewModel.setMessageLeft(messageLeftCount)
            viewModel.setMessageLimit(messageLimit)
        }
    }

    /**
     * The premium listener and isActive are set here and undone in onStop, so premium changes and
     * snackbars reach this screen only while it is started.
     */
    override fun onStart() {
        super.onStart()
        App.instance.addPremiumListener(this)
        isActive = true
    }

    override fun onDestroy() {
        // Disposes of any pending avatar load so that its callback does not touch the views of a
        // destroyed activity.
        avatarSub?.dispose()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        App.instance.removePremiumListener(this)
        isActive = false
    }
}
