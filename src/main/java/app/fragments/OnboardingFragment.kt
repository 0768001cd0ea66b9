/*
 * Shows a swipeable onboarding pager of three feature notices, with a row of indicator dots, a
 * proceed button into the login screen, and a consent line whose terms and privacy phrases open
 * web pages. onCreateView builds the notices, hands them to the pager adapter and registers the
 * fragment as page-change listener. It then builds the dots from the adapter's page count and
 * styles the consent text. The dots array is the shared state: setupDots fills it once, and
 * onPageSelected re-tints it on every page change.
 */
package app.fragments

import adapters.SplashPagerAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.model.Notice
import belvidor.find_phone_friends.map.R
import belvidor.findmap.map.LoginActivity
import utilities.dpToPx
import utilities.makeLinks

class OnboardingFragment : BaseFragment(), ViewPager.OnPageChangeListener {

  private lateinit var pagerAdapter: SplashPagerAdapter

  /**
   * One indicator per adapter page, indexed by page position; it is lateinit, so setupDots must
   * fill it before any page-selection callback arrives.
   */
  private lateinit var dots: Array<ImageView>

  private var pageCount: Int = 0

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater!!.inflate(R.layout.fragment_splash_screen_pager, container, false)

    val notices = arrayOf(
        Notice(R.drawable.image_create_groups, getString(R.string.create_groups), getString(R.string.organize_and_plan_by_creating_groups_of_members_in_your_life)),
        Notice(R.drawable.image_see_where_they_are, getString(R.string.see_where_they_are), getString(R.string.find_out_where_everyone_is_in_seconds)),
        Notice(R.drawable.image_real_time_alerts, getString(R.string.real_time_alerts), getString(R.string.enjoy_your_day_with_a_relief_and_satisfaction))
    )

    pagerAdapter = SplashPagerAdapter(context!!, notices)

    view.findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter
    view.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
    view.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(this)

    view.findViewById<Button>(R.id.proceed).setOnClickListener {
      val intent = Intent(context, LoginActivity::class.java)
      startActivity(intent)
      // Finishing the host activity after starting login keeps the back button from returning to
      // onboarding.
      activity!!.finish()
    }

    // setupDots runs after pagerAdapter is assigned because it sizes the dot row from the
    // adapter's count.
    setupDots(view)
    setupPrivacyPolicyText(view)

    return view
  }

  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
  }

  override fun onPageSelected(position: Int) {
    // Every dot is reset before the selected one is tinted, so exactly one stays highlighted;
    // swiping from page 0 to page 1 clears dot 0 and marks dot 1.
    dots.forEach { it.setImageResource(R.drawable.indicator_dot) }
    dots[position].setImageResource(R.drawable.indicator_dot_selected)
  }

  override fun onPageScrollStateChanged(state: Int) {
  }

  private fun setupDots(view: View) {
    pageCount = pagerAdapter.count

    dots = Array(pageCount) { _ -> ImageView(context) }
    dots.forEach {
      it.setPadding(dpToPx(1), 0, dpToPx(1), 0)
      it.setImageResource(R.drawable.indicator_dot)
      view.findViewById<LinearLayout>(R.id.viewPagerCountDots).addView(it)
    }

    // The pager starts at item 0, so the first dot starts highlighted; this indexing needs the
    // adapter to report at least one page.
    dots[0].setImageResource(R.drawable.indicator_dot_selected)
  }

  private fun setupPrivacyPolicyText(view: View) {
    // Privacy Policy
    view.findViewById<TextView>(R.id.privacyPolicyText)?.text =
        String.format("%s %s %s %s",
            getString(R.string.by_signing_in_you_agree_to_our),
            getString(R.string.terms_of_use_service),
            getString(R.string.and),
            getString(R.string.privacy_policy))
    view.findViewById<TextView>(R.id.privacyPolicyText)?.setLinkTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
    val termsOfUseOnClickListener = object : ClickableSpan() {
      override fun onClick(view: View) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/terms.html"))
        startActivity(browserIntent)
      }

      // Calling super keeps the span's link colour, set through setLinkTextColor, while the
      // default underline is turned off.
      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
      }
    }
    val privacyPolicyOnClickListener = object : ClickableSpan() {
      override fun onClick(view: View) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy.html"))
        startActivity(browserIntent)
      }

      override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
      }
    }
    view.findViewById<TextView>(R.id.privacyPolicyText)?.let {
      // The link phrases reuse the same string resources inserted into the text above, so they can
      // be found in it; phrases and spans go in as parallel arrays, terms first and privacy
      // second.
      val termsOfUse = arrayOf(getString(R.string.terms_of_use_service), getString(R.string.privacy_policy))
      makeLinks(it, termsOfUse, arrayOf(termsOfUseOnClickListener, privacyPolicyOnClickListener))
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
