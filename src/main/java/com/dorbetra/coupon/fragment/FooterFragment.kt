/*
 * Builds a five-slot footer menu and sends each tap to the screen for that slot's entry. Once the
 * layout is inflated, onViewCreated calls setMenuView, which gathers each slot's text, image and
 * container views into menuViewArr in slot order. onViewCreated then labels each slot from
 * MENU_ARR and attaches a click listener chosen by that entry's category_id. updateIcon highlights
 * the slot for category_id, which the host sets. updateIcon reads menuViewArr, so it must run
 * after onViewCreated has filled the list.
 */
package com.dorbetra.coupon.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dorbetra.coupon.R
import com.dorbetra.coupon.activity.ContentsListActivity
import com.dorbetra.coupon.activity.MainActivity
import com.dorbetra.coupon.activity.MenuActivity
import com.dorbetra.coupon.activity.NewsListActivity
import com.dorbetra.coupon.activity.UserInfoActivity
import com.dorbetra.coupon.constant.INTENT_KEY
import com.dorbetra.coupon.model.IntentValueModel
import com.dorbetra.coupon.model.MenuViewModel
import com.dorbetra.coupon.util.MENU_ARR

class FooterFragment : Fragment() {
    /**
     * Filled by setMenuView in slot order, 01 to 05. Index i must line up with MENU_ARR[i] and
     * with the fixed indexes used in updateIcon.
     */
    val menuViewArr: MutableList<MenuViewModel> = mutableListOf<MenuViewModel>()
    /**
     * Category of the current screen, read by updateIcon. It defaults to "1", the entry whose slot
     * opens MainActivity.
     */
    var category_id: String = "1"

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_footer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMenuView()
        // Assumes MENU_ARR has at most five entries, because menuViewArr holds five. A sixth entry
        // would throw IndexOutOfBoundsException.
        for (index in MENU_ARR.indices){
            this.menuViewArr[index].textView.setText(MENU_ARR[index].title)

            // The target depends on each entry's category_id, not on its position, so reordering
            // MENU_ARR moves a label and its target together. An id outside "1" to "5" leaves that
            // slot with no listener.
            when (MENU_ARR[index].category_id){
                "1" -> {
                    // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses a running MainActivity and
                    // drops the screens above it instead of stacking another copy. The reused
                    // instance receives this intent in onNewIntent.
                    this.menuViewArr[index].container.setOnClickListener(object: View.OnClickListener{
                        override fun onClick(p0: View?) {
                            val intentValueModel = IntentValueModel()
                            intentValueModel.category_id = "1"
                            val intent = Intent(activity,MainActivity::class.java)
                            intent.putExtra(INTENT_KEY, intentValueModel)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            startActivity(intent, null)
                            // Passing 0 for both animations turns off the transition animation.
                            activity?.overridePendingTransition(0, 0)
                        }
                    })
                }
                "2" -> {
                    this.menuViewArr[index].container.setOnClickListener(object: View.OnClickListener{
                        override fun onClick(p0: View?) {
                            val intentValueModel = IntentValueModel()
                            intentValueModel.category_id = "2"
                            val intent = Intent(activity,UserInfoActivity::class.java)
                            intent.putExtra(INTENT_KEY, intentValueModel)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            startActivity(intent, null)
                            activity?.overridePendingTransition(0, 0)
                        }
                    })
                }
                "3" -> {
                    // Unlike slots "1", "2" and "4", this intent has no CLEAR_TOP or SINGLE_TOP,
                    // so each tap can push another ContentsListActivity onto the stack.
                    this.menuViewArr[index].container.setOnClickListener(object: View.OnClickListener{
                        override fun onClick(p0: View?) {
                            val intentValueModel = IntentValueModel()
                            intentValueModel.category_id = "3"
                            val intent = Intent(activity,ContentsListActivity::class.java)
                            intent.putExtra(INTENT_KEY, intentValueModel)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent, null)
                            activity?.overridePendingTransition(0, 0)
                        }
                    })
                }
                "4" -> {
                    this.menuViewArr[index].container.setOnClickListener(object: View.OnClickListener{
                        override fun onClick(p0: View?) {
                            val intentValueModel = IntentValueModel()
                            intentValueModel.category_id = "4"
                            val intent = Intent(activity,NewsListActivity::class.java)
                            intent.putExtra(INTENT_KEY, intentValueModel)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            startActivity(intent, null)
                            activity?.overridePendingTransition(0, 0)
                        }
                    })
                }
                "5" -> {
                    // Like slot "3", this adds only NEW_TASK, so repeated taps can stack more
                    // MenuActivity instances.
                    this.menuViewArr[index].container.setOnClickListener(object: View.OnClickListener{
                        override fun onClick(p0: View?) {
                            val intentValueModel = IntentValueModel()

                            intentValueModel.category_id = "5"
                            val intent = Intent(activity,MenuActivity::class.java)
                            intent.putExtra(INTENT_KEY, intentValueModel)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent, null)
                            activity?.overridePendingTransition(0, 0)
                        }
                    })
                }
            }
        }
    }
    /**
     * Returns early when the fragment is not attached to an activity. Each category changes the
     * image at a fixed index, so category_id "3" changes menuViewArr[2]. The icon therefore
     * follows slot position, while the click targets follow MENU_ARR's category_id.
     */
    fun updateIcon(){
        if(this.activity == null){return}
        val className = this.activity?.localClassName
        println(className)
        when (category_id){
            "1" -> this.menuViewArr[0].imageView.setImageResource(R.drawable.icon_home_rev)
            "2" -> this.menuViewArr[1].imageView.setImageResource(R.drawable.icon_card_rev)
            "3" -> this.menuViewArr[2].imageView.setImageResource(R.drawable.icon_coupon_on)
            "4" -> this.menuViewArr[3].imageView.setImageResource(R.drawable.icon_news_rev)
            "5" -> this.menuViewArr[4].imageView.setImageResource(R.drawable.icon_menu_rev)
        }
    }
    /**
     * Must run after onCreateView has returned, because view is null before then and view!! would
     * throw.
     */
    fun setMenuView(){
        val textView01:TextView = view!!.findViewById(R.id.menu_text_01)
        val imageView01:ImageView = view!!.findViewById(R.id.menu_image_01)
        // The container ids must match those declared in fragment_footer, or findViewById returns
        // null and the assignment throws.
        val container01: LinearLayout = view!!.findViewById(R.id.maeu_container_01)
        val model01 = MenuViewModel(
                textView01,
                imageView01,
                container01
        )

        val textView02:TextView = view!!.findViewById(R.id.menu_text_02)
        val imageView02:ImageView = view!!.findViewById(R.id.menu_image_02)
        val container02: LinearLayout = view!!.findViewById(R.id.maeu_container_02)
        val model02 = MenuViewModel(
                textView02,
                imageView02,
                container02
        )

        val textView03:TextView = view!!.findViewById(R.id.menu_text_03)
        val imageView03:ImageView = view!!.findViewById(R.id.menu_image_03)
        val container03: LinearLayout = view!!.findViewById(R.id.maeu_container_03)
        val model03 = MenuViewModel(
                textView03,
                imageView03,
                container03
        )

        val textView04:TextView = view!!.findViewById(R.id.menu_text_04)
        val imageView04:ImageView = view!!.findViewById(R.id.menu_image_04)
        val container04: LinearLayout = view!!.findViewById(R.id.maeu_container_04)
        val model04 = MenuViewModel(
                textView04,
                imageView04,
                container04
        )

        val textView05:TextView = view!!.findViewById(R.id.menu_text_05)
        val imageView05:ImageView = view!!.findViewById(R.id.menu_image_05)
        val container05: LinearLayout = view!!.findViewById(R.id.maeu_container_05)
        val model05 = MenuViewModel(
                textView05,
                imageView05,
                container05
        )
        // The order of these appends fixes each slot's index, which both onViewCreated and
        // updateIcon depend on.
        this.menuViewArr.add(model01)
        this.menuViewArr.add(model02)
        this.menuViewArr.add(model03)
        this.menuViewArr.add(model04)
        this.menuViewArr.add(model05)
    }
}
