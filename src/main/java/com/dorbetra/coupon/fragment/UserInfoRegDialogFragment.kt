/*
 * Shows a single-choice list for one kind of user profile field (sex, shop, job, prefecture, birth
 * year, month or day) and saves the chosen row. onCreateView reads a UserInfoMasterModel from the
 * arguments. onViewCreated then titles the screen by its type and fills a RecyclerView from its
 * masterArr, and each row tap overwrites userInfoModel. Tapping dialog_cancel passes that held row
 * to setValue, which writes it through the util setters, then notifies the host activity with the
 * type as an Int and removes this fragment. The arguments must be set before the view is created.
 */
package com.dorbetra.coupon.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorbetra.coupon.R
import com.dorbetra.coupon.activity.FragmentResultListener
import com.dorbetra.coupon.adapter.UserInfoAdapter
import com.dorbetra.coupon.constant.INTENT_KEY_USER_INFO_MASTER
import com.dorbetra.coupon.constant.MASTER_TYPE_DAY
import com.dorbetra.coupon.constant.MASTER_TYPE_JOB
import com.dorbetra.coupon.constant.MASTER_TYPE_MONTH
import com.dorbetra.coupon.constant.MASTER_TYPE_PRE
import com.dorbetra.coupon.constant.MASTER_TYPE_SEX
import com.dorbetra.coupon.constant.MASTER_TYPE_SHOP
import com.dorbetra.coupon.constant.MASTER_TYPE_YEAR
import com.dorbetra.coupon.model.UserInfoItemModel
import com.dorbetra.coupon.model.UserInfoMasterModel
import com.dorbetra.coupon.util.SingletonContext
import com.dorbetra.coupon.util.setDay
import com.dorbetra.coupon.util.setJob
import com.dorbetra.coupon.util.setJobVal
import com.dorbetra.coupon.util.setMonth
import com.dorbetra.coupon.util.setPre
import com.dorbetra.coupon.util.setPreVal
import com.dorbetra.coupon.util.setSex
import com.dorbetra.coupon.util.setSexVal
import com.dorbetra.coupon.util.setShop
import com.dorbetra.coupon.util.setShopVal
import com.dorbetra.coupon.util.setYear

class UserInfoRegDialogFragment : Fragment() {

    /**
     * Placeholder until onCreateView replaces it with the model from the arguments.
     */
    var userInfoMasterModel : UserInfoMasterModel = UserInfoMasterModel("", ArrayList())

    /**
     * Last tapped row. Its empty key is how the click handler knows no row has been picked yet, so
     * a row whose own key is empty also counts as unselected.
     */
    var userInfoModel:UserInfoItemModel = UserInfoItemModel("","")

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val bundle = arguments
        // Throws if the arguments are missing (the !!) or if the entry is absent or not a
        // UserInfoMasterModel (the cast), so callers must set them before the fragment is shown.
        userInfoMasterModel =
            bundle!!.getSerializable(INTENT_KEY_USER_INFO_MASTER) as UserInfoMasterModel

        return inflater.inflate(R.layout.daialog_select_common_01, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
// click event
        view.findViewById<TextView>(R.id.dialog_cancel).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
           // Nothing has been tapped yet, so a toast is shown and the screen stays open.
           if(userInfoModel.key == "") {
               Toast.makeText(activity,"項目が選択されていません。",Toast.LENGTH_SHORT).show()
            } else {

                // The value is saved before the callback runs, so the host is told only after it
                // is stored. The callback passes type.toInt(), which throws NumberFormatException
                // if type is not an integer string.
                setValue(userInfoModel)
                // コールバックを実行
                if (activity is FragmentResultListener) {
                    (activity as FragmentResultListener).onFragmentResult(targetRequestCode,userInfoMasterModel.type.toInt())
                }

                val manager = fragmentManager
                // If there is no manager (the fragment is detached), the fragment is left in
                // place.
                if (manager != null) {
                    // Removed through a transaction because this is a plain Fragment. The commit
                    // runs asynchronously.
                    manager.beginTransaction().remove(this@UserInfoRegDialogFragment).commit()
                }
            }
            }
        })

        // Types outside these seven keep the title text from the layout.
        if (userInfoMasterModel.type == MASTER_TYPE_SEX) {
            view.findViewById<TextView>(R.id.dialog_select_title).setText("性別を選択してください")
        } else if (userInfoMasterModel.type == MASTER_TYPE_SHOP) {
            view.findViewById<TextView>(R.id.dialog_select_title).setText("店舗を選択してください")
        } else if (userInfoMasterModel.type == MASTER_TYPE_JOB) {
            view.findViewById<TextView>(R.id.dialog_select_title).setText("職業を選択してください")
        } else if (userInfoMasterModel.type == MASTER_TYPE_PRE) {
            view.findViewById<TextView>(R.id.dialog_select_title).setText("都道府県を選択してください")
        } else if (userInfoMasterModel.type == MASTER_TYPE_YEAR) {
            view.findViewById<TextView>(R.id.dialog_select_title).setText("誕生'年'を選択してください")
        } else if (userInfoMasterModel.type == MASTER_TYPE_MONTH) {
            view.findViewById<TextView>(R.id.dialog_select_title).setText("誕生'月'を選択してください")
        } else if (userInfoMasterModel.type == MASTER_TYPE_DAY) {
            view.findViewById<TextView>(R.id.dialog_select_title).setText("誕生'日'を選択してください")
        }

        // The adapter only reports taps. Nothing is saved until dialog_cancel is tapped.
        val userInfoAdapter = UserInfoAdapter(userInfoMasterModel.masterArr,
                object : UserInfoAdapter.ListListener {
                    override fun onClickRow(tappedView: View, rowModel: UserInfoItemModel) {
                        // Each tap replaces the previous one, so only the last row tapped is
                        // saved.
                        userInfoModel = rowModel
                    }
                })

        view.findViewById<RecyclerView>(R.id.dialog_select_list).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.dialog_select_list).adapter = userInfoAdapter
    }


    /**
     * Sex, shop, job and prefecture store both key and display value. Year, month and day store
     * only value. A type matching none of these stores nothing.
     */
    fun setValue(value: UserInfoItemModel) {
        if (userInfoMasterModel.type == MASTER_TYPE_SEX) {

            setSex(SingletonContext.applicationContext(), value.key)
            setSexVal(SingletonContext.applicationContext(), value.value)

        } else if (userInfoMasterModel.type == MASTER_TYPE_SHOP) {
            setShop(SingletonContext.applicationContext(), value.key)
            setShopVal(SingletonContext.applicationContext(), value.value)
        } else if (userInfoMasterModel.type == MASTER_TYPE_JOB) {
            setJob(SingletonContext.applicationContext(), value.key)
            setJobVal(SingletonContext.applicationContext(), value.value)
        } else if (userInfoMasterModel.type == MASTER_TYPE_PRE) {
            setPre(SingletonContext.applicationContext(), value.key)
            setPreVal(SingletonContext.applicationContext(), value.value)
        } else if (userInfoMasterModel.type == MASTER_TYPE_YEAR) {
            setYear(SingletonContext.applicationContext(), value.value)
        } else if (userInfoMasterModel.type == MASTER_TYPE_MONTH) {
            setMonth(SingletonContext.applicationContext(), value.value)
        } else if (userInfoMasterModel.type == MASTER_TYPE_DAY) {
            setDay(SingletonContext.applicationContext(), value.value)
        }
    }

}
