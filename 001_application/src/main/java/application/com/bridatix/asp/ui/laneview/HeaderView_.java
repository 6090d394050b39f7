/*
 * Subclass of HeaderView that inflates the main_header layout into itself on the first
 * onFinishInflate call, then binds the header's child views into HeaderView's fields. The
 * constructors register this object with its own OnViewChangedNotifier, so the notify call after
 * inflating reaches onViewChanged, which looks up each child by id through internalFindViewById.
 * The build factories construct the view and call onFinishInflate at once, which gives a fully
 * bound view when it is created from code rather than from XML.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HeaderView_
  extends HeaderView
  implements HasViews, OnViewChangedListener
{
  /**
   * Keeps repeated onFinishInflate calls from inflating the layout, and adding its children, a
   * second time.
   */
  private boolean alreadyInflated_ = false;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public HeaderView_(Context context)
  {
    super(context);
    init_();
  }

  public HeaderView_(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init_();
  }

  public static HeaderView build(Context context)
  {
    HeaderView_ instance = new HeaderView_(context);
    instance.onFinishInflate();
    return instance;
  }

  public static HeaderView build(Context context, AttributeSet attrs)
  {
    HeaderView_ instance = new HeaderView_(context, attrs);
    instance.onFinishInflate();
    return instance;
  }

  private void init_()
  {
    // Swaps in this view's notifier just long enough to register itself as listener, then restores
    // the previous one, so the registration goes to onViewChangedNotifier_ and the current
    // notifier is left unchanged.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public void onFinishInflate()
  {
    if (!this.alreadyInflated_)
    {
      this.alreadyInflated_ = true;
      inflate(getContext(), R.layout.main_header, this);
      // Fires onViewChanged only after the layout has been added, so the id lookups can find the
      // header's children.
      this.onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  @Override
  public void onViewChanged(HasViews hasViews)
  {
    this.header_slash = ((TextView)hasViews.internalFindViewById(R.id.header_slash));
    this.header_progress = ((ProgressBar)hasViews.internalFindViewById(R.id.header_progress));
    this.header_total_size = ((TextView)hasViews.internalFindViewById(R.id.header_total_size));
    this.header_progressbar = ((LinearLayout)hasViews.internalFindViewById(R.id.header_progressbar));
    this.volume = ((TextView)hasViews.internalFindViewById(R.id.volume));
    this.text = ((TextView)hasViews.internalFindViewById(R.id.text));
    this.icon = ((ImageView)hasViews.internalFindViewById(R.id.icon));
    this.header_use_size = ((TextView)hasViews.internalFindViewById(R.id.header_use_size));
  }

  @Override
  public<T extends android.view.View> T internalFindViewById(int id)
  {
    return ((T) this.findViewById(id));
  }
}
