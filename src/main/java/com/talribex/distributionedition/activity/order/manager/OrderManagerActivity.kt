/*
 * Shows orders in three swipeable tabs and keeps a capacity figure in the action bar up to date. A
 * ViewPager adapter builds one OrderManagerFragment per tab and refreshes whichever page becomes
 * primary, and a SlidingTabLayout mirrors the pager. Badge counts arrive as EventBus events on the
 * main thread, so the activity registers in onCreate and unregisters in onDestroy. Each onStart
 * fetches the order counts again. A page listener closes the screen when a swipe runs past the
 * first or last tab.
 */
package com.talribex.distributionedition.activity.order.manager

import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import event.BusEvent
import event.EventType
import com.flyco.tablayout.SlidingTabLayout
import com.quadera.lib.activity.StaticActivity
import com.talribex.distributionedition.R
import com.talribex.distributionedition.request.API
import app.util.parseColorHex
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.view.View

class OrderManagerActivity : StaticActivity() {
    /**
     * Set when the pager reports a newly selected page and cleared each time scrolling goes idle,
     * so each drag is judged on its own.
     */
    private var pageChangedByUser = false
    /**
     * Index of the selected page. It is 0 before any swipe and is read when a drag settles to
     * decide whether the drag ran past an end tab.
     */
    private var currentPage = 0
    /**
     * Tab count and titles come from this array, and both getCount and the end-tab check in
     * initContent rely on its three entries.
     */
    private val tabTitles = arrayOf("待取货", "配送中", "已完成")
    override fun getActionBarTitle(): String {
        return "我的订单"
    }

    private fun setupViewPager() {
        val viewPager: ViewPager = findViewById(R.id.UI_Order_Container)
        viewPager.adapter = object : FragmentPagerAdapter(
            supportFragmentManager,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getPageTitle(position: Int): CharSequence {
                return tabTitles[position]
            }

            override fun getCount(): Int {
                return tabTitles.size
            }

            // Position p yields a new OrderManagerFragment built with p + 1, so tabs 0, 1 and 2
            // get 1, 2 and 3.
            override fun getItem(position: Int): Fragment {
                return when (position) {
                    1 -> OrderManagerFragment(position + 1)
                    2 -> OrderManagerFragment(position + 1)
                    else -> OrderManagerFragment(position + 1)
                }
            }

            // Adds a newly built fragment tagged with its position and skips the adapter's own
            // fragment lookup, so every instantiation gets a new instance. commitAllowingStateLoss
            // lets the add go through even after state has been saved.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val fragment = getItem(position)
                supportFragmentManager.beginTransaction()
                    .add(container.id, fragment, position.toString())
                    .commitAllowingStateLoss()
                return fragment
            }

            // Removes the page fragment outright, which matches instantiateItem always creating a
            // new one.
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                val fragment: Fragment = `object` as Fragment
                supportFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss()
            }

            override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
                val fragment = `object` as OrderManagerFragment
                // The ViewPager calls this repeatedly for the same page. The container tag stores
                // the last refreshed position, so refresh runs once per change, and the very first
                // call refreshes because the tag starts unset.
                if (container.tag != position) {
                    fragment.refresh()
                    container.tag = position
                }
            }
        }

        findViewById<SlidingTabLayout>(R.id.UI_OrderTab).setViewPager(viewPager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration has to be in place before count events are posted, or no badges appear;
        // onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(busEvent: BusEvent) {
        if (busEvent.type == EventType.PENDING_ORDER_NUM) {
            // The event data must be an Int or the cast throws. The badge goes on the first tab
            // with margins of 45 and 0.
            val num = busEvent.data as Int
            val tabHost = findViewById<SlidingTabLayout>(R.id.UI_OrderTab)
            tabHost.showMsg(0, num)
            tabHost.setMsgMargin(0, 45f, 0f)
        } else if (busEvent.type == EventType.DELIVERY_ORDER_NUM) {
            // Same handling for the second tab; no event type sets a badge on the third tab.
            val num = busEvent.data as Int
            val tabHost = findViewById<SlidingTabLayout>(R.id.UI_OrderTab)
            tabHost.showMsg(1, num)
            tabHost.setMsgMargin(1, 45f, 0f)
        } else if (busEvent.type == EventType.FINISH_ACTIVITY) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to the screen fetches the counts again. A failed
        // response or null data leaves the text unchanged.
        launch {
            val response = API.getOrderCount(false)
            if (response.isOk) {
                val countBean = response.data
                if (countBean != null) {
                    val actionView = findViewById<TextView>(R.id.UI_ActionBar_End)
                    // With extra capacity the total includes it: received 3, normal 5 and extra 2
                    // shows 3/7 in the highlight colour. Otherwise it shows 3/5 in the same grey
                    // that inflateActionBar sets.
                    if (countBean.extraNum > 0) {
                        actionView.text =
                            "临时可接单数：" + countBean.receivedNum + "/" + (countBean.normalNum + countBean.extraNum)
                        actionView.setTextColor(parseColorHex("#FFFF9600"))
                    } else {
                        actionView.text = "可接单数：" + countBean.receivedNum + "/" + countBean.normalNum
                        actionView.setTextColor(parseColorHex("#FFCBCBCB"))
                    }
                }
            }
        }
    }

    override fun inflateActionBar(): View {
        val actionBar = View.inflate(this, R.layout.mod_ui_action_bar_default_2, null)
        actionBar.setBackgroundColor(Color.WHITE)
        // Sets the starting size and grey of the end text, which onStart fills in later.
        actionBar.findViewById<TextView>(R.id.UI_ActionBar_End).textSize = 11f
        actionBar.findViewById<TextView>(R.id.UI_ActionBar_End)
            .setTextColor(parseColorHex("#FFCBCBCB"))
        return actionBar
    }

    override fun getMainLayoutId(): Int {
        return R.layout.activity_order_manager
    }

    override fun initContent() {
        setupViewPager()
        findViewById<ViewPager>(R.id.UI_Order_Container).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                currentPage = position
                pageChangedByUser = true
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Swiping past the first or last page without changing pages closes the screen
                if (state == ViewPager.SCROLL_STATE_IDLE && !pageChangedByUser) {
                    // Only an idle state with no page change since the last idle gets here. A drag
                    // that snaps back on tab 0 or 2 closes the screen, including one on tab 0
                    // before any swipe, while one on the middle tab does nothing.
                    if (currentPage == 0 || currentPage == 2) {
                        finish()
                    }
                }
                // Reset after the check above so the next drag starts unflagged.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    pageChangedByUser = false
                }
            }
        })
        // Installs a listener that ignores tab taps and reselections.
        findViewById<SlidingTabLayout>(R.id.UI_OrderTab).setOnTabSelectListener(EmptyTabSelectListener())
    }
}
