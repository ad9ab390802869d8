/*
 * Shows one user's details. It reads a user id from the launching intent and asks the
 * activity-scoped UserDetailsViewModel to load that user. Each new user value updates the action
 * bar title and the header subtitle. The header for the tour image list is a UserDetailsView bound
 * to the same model. show() builds the launch intent, and its flags let an existing instance
 * receive a new id through onNewIntent, which loads again.
 */
package com.selvivan.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.bindToFullScreenSpinner
import com.selvivan.databinding.UserDetailsActivityBinding
import com.selvivan.tour.ui.lists.TourImageListFragment
import com.selvivan.user.UserId

class UserDetailsActivity : BaseActivity(), TourImageListFragment.HeaderSource {
    private lateinit var binding: UserDetailsActivityBinding
    private val model: UserDetailsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(UserDetailsActivityBinding::inflate)

        // Only while the ViewModel holds no user; after a configuration change it still holds
        // it, so loading again is not needed.
        if (model.user.value == null) {
            initFromIntentParameters()
        }
        model.loading.bindToFullScreenSpinner(this)

        model.user.observe(this) { user ->
            actionBarTitle = user.username
            // Skipped while headerView is null, so only the title changes then.
            headerView?.subtitle = user.companyOrName
        }
    }
    private fun initFromIntentParameters() {
        // show() always puts this extra; starting the activity without it makes the !! throw.
        val userId = intentParameters.getString(USER_ID_PARAM)!!
        model.loadUser(UserId(userId))
    }

    override fun getTourImageListHeaderView(): View {
        val view = UserDetailsView(this)
        // Each call creates a fresh view that subscribes to the model with this activity as its
        // lifecycle owner.
        view.init(model, this)
        return view
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored before loading, so the activity's intent carries the id now shown rather than the
        // first launch's id.
        this.intent = intent
        initFromIntentParameters()
    }

    companion object {
        private const val USER_ID_PARAM = "userId"

        fun show(context: Context, userId: UserId) {
            val intent = Intent(context, UserDetailsActivity::class.java)

            intent.putExtra(USER_ID_PARAM, userId.value)
            // REORDER_TO_FRONT moves an existing instance to the top instead of creating another;
            // SINGLE_TOP routes the intent to onNewIntent when that instance is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivity(intent)
        }

    }
}
