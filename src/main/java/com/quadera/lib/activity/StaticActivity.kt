/*
 * Builds a screen from an optional action bar stacked over a content layout, then calls
 * initContent once the content is attached. onCreate asks showActionBar first; when it returns
 * true, the bar and the content layout share one vertical container, the bar's back view is routed
 * to onClick and its title comes from getActionBarTitle. Otherwise the content layout alone
 * becomes the content view.
 */
package com.quadera.lib.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.views.linearLayout
import app.views.setContentViews
import com.talribex.distributionedition.R

/*
 * 结构：ActionBar + 内容布局（在ActionBar之下），内容在onCreate中直接加载，没有加载/空/错误页
 */
open class StaticActivity : CoroutineActivity() {

    /** 内容布局；子类写 getMainLayoutId() 或 createMainLayout() 都可 */
    open fun getMainLayoutId(): Int = createMainLayout()

    /**
     * A subclass overriding neither this nor getMainLayoutId hands 0 to the inflater.
     */
    open fun createMainLayout(): Int = 0

    /** 内容布局加载完成后调用 */
    open fun initContent() {}

    open fun getActionBarTitle(): String? = null

    open fun showActionBar(): Boolean = true

    /** 填充ActionBar；返回的View里的 UI_ActionBar_Back / UI_ActionBar_Title 由基类绑定 */
    open fun inflateActionBar(): View = View.inflate(this, R.layout.action_bar, null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (showActionBar()) {
            val actionBar = inflateActionBar()
            // Both lookups are null-tolerant, so a custom bar from inflateActionBar may leave out
            // either view.
            actionBar.findViewById<View>(R.id.UI_ActionBar_Back)?.setOnClickListener(this)
            actionBar.findViewById<TextView>(R.id.UI_ActionBar_Title)?.text = getActionBarTitle()
            // The content keeps the layout params of its XML root and fills the space below the bar.
            setContentViews(linearLayout(LinearLayout.VERTICAL, null, children = *arrayOf(actionBar)).also {
                layoutInflater.inflate(getMainLayoutId(), it)
            })
        } else {
            setContentView(getMainLayoutId())
        }
        // Runs after the content view is set in both branches, so subclass lookups by id find the
        // content.
        initContent()
    }

    /** 子类先调用super：返回键图标关闭页面 */
    override fun onClick(v: View?) {
        if (v?.id == R.id.UI_ActionBar_Back) onBackPressed()
    }
}
