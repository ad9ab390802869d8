/*
 * Header view that shows one user's profile: image, description, city, country, registration date,
 * website and contact person. init wires the click handlers, which read the model's current user
 * at click time. It also observes the model, so each new user value redraws every field through
 * initWithUser. Optional fields hide their label and value together when null or blank. init must
 * run before the view reacts to clicks or data.
 */
package com.selvivan.user.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import com.selvivan.common.DateUtil
import com.selvivan.common.ui.BaseRelativeLayout
import com.selvivan.common.ui.LoadingImageView
import com.selvivan.common.ui.PhotoViewActivity
import com.selvivan.common.ui.StyledTextUtil
import com.selvivan.databinding.UserDetailsBinding
import com.selvivan.user.User
import java.util.Locale

class UserDetailsView(context: Context) : BaseRelativeLayout(context) {
    val binding = UserDetailsBinding.inflate(inflater, this)

    fun init(model: UserDetailsViewModel, lifecycleOwner: LifecycleOwner) {
        val websiteClickHandler = OnClickListener {
            // Does nothing while no user is loaded or the user has no website.
            model.user.value?.website?.let { website ->
                val intent = Intent(Intent.ACTION_VIEW)
                // A website stored without a scheme, e.g. "example.org", opens as a web page.
                intent.data = Uri.parse(website).let { if (it.scheme == null) Uri.parse("http://$website") else it }
                activity().startActivity(intent)
            }
        }
        binding.website.setOnClickListener(websiteClickHandler)
        // Tapping either the label or the value opens the site.
        binding.websiteTitle.setOnClickListener(websiteClickHandler)
        binding.userImage.setOnClickListener {
            // Passes a null image on when no user is loaded yet.
            PhotoViewActivity.showImage(model.user.value?.bigImage, null, activity())
        }
        model.user.observe(lifecycleOwner) { user ->
            initWithUser(user)
        }
    }

    private fun initWithUser(user: User) {
        binding.userImage.setImage(user.bestMediumImage, null, teaser = true, isProfileImage = true)
        StyledTextUtil.initWebViewWithText(user.description,
            null, binding.description,
            null, activity())

        // City, website and contact person each hide both views when blank and set "" rather than
        // null as text.
        binding.city.isVisible = !user.city.isNullOrBlank()
        binding.cityLabel.isVisible = !user.city.isNullOrBlank()
        binding.city.text = user.city ?: ""
        // Turns a region code into a localized country name, e.g. "DE" becomes "Germany" under an
        // English locale.
        binding.country.text = Locale("", user.countryCode).displayCountry
        binding.registrationDate.text = DateUtil.formatDateOnly(user.dateOfRegistration)
        binding.websiteTitle.isVisible = !user.website.isNullOrBlank()
        binding.website.isVisible = !user.website.isNullOrBlank()
        binding.website.text = user.website ?: ""
        binding.contactPersonLabel.isVisible = !user.contactPerson.isNullOrBlank()
        binding.contactPerson.isVisible = !user.contactPerson.isNullOrBlank()
        binding.contactPerson.text = user.contactPerson ?: ""
    }
}
