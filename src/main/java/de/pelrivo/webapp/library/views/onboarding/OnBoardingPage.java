/*
 * A fragment showing one onboarding screen: a background image plus image buttons placed into a
 * fixed grid of slot views in the inflated layout. Pages are made through Builder, which requires
 * a background and collects buttons, and the private constructor takes both from it. onCreateView
 * inflates the binding, applies the background, then calls initButtons, which maps each button's
 * vertical and horizontal position to one slot and fills it through setButtonImage. The binding
 * exists only between onCreateView and onDestroyView, so initButtons and the resource branch of
 * setBackgroundImage depend on that span.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.pelrivo.webapp.library.databinding.FragmentOnboardingPageBinding;
import de.pelrivo.webapp.library.utils.TextDrawable;
import de.pelrivo.webapp.library.utils.TextDrawableAdvanced;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class OnBoardingPage extends Fragment {

  private static final String TAG = "OnBoardingPage";
  /**
   * Holds the same list object as the Builder that built this page; it is not copied.
   */
  private ArrayList<OnBoardingButton> onBoardingButtons;
  private OnBoardingBackgroundImage backgroundImage;
  /**
   * Set in onCreateView and cleared in onDestroyView, so it is null outside that span.
   */
  private FragmentOnboardingPageBinding binding;
  /**
   * Only stored here and read back through getCloseBtnClickListener.
   */
  private View.OnClickListener closeBtnClickListener;

  /**
   * Reached only from Builder.build, which has already rejected a null background.
   */
  private OnBoardingPage(Builder mBuilder) {
    this.onBoardingButtons = mBuilder.onBoardingButtons;
    this.backgroundImage = mBuilder.backgroundImage;
  }

  /**
   * Fragments need a public no-argument constructor; a page made this way keeps both fields null,
   * so onCreateView shows only the bare layout.
   */
  public OnBoardingPage() {
  }

  /**
   * Returns true here; a subclass may override it to report otherwise.
   */
  public boolean showCloseButton() {
    return true;
  }

  public void setCloseBtnClickListener(View.OnClickListener closeBtnClickListener) {
    this.closeBtnClickListener = closeBtnClickListener;
  }

  protected View.OnClickListener getCloseBtnClickListener() {
    return closeBtnClickListener;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
    // attachToRoot is false because the fragment manager adds the returned root to the container
    // itself.
    binding = FragmentOnboardingPageBinding.inflate(inflater, container, false);

    // Null only for pages from the no-argument constructor, since build rejects a null background.
    if (backgroundImage != null) {
      setBackgroundImage(binding.onboardingBackgroundImage, backgroundImage);
    }

    // Guards initButtons, which iterates the list without a null check.
    if (onBoardingButtons != null && onBoardingButtons.size() > 0) {
      initButtons();
    }

    return binding.getRoot();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Needs binding to be set, so call it only while the view exists; buttons without an image are
   * skipped. Slot views are named onboardingButton plus a column digit (1 left, 2 center, 3 right)
   * plus the two-digit percentage, e.g. RIGHT at PERCENT_40 fills onboardingButton340. A position
   * with no case here places nothing, and when two buttons share a slot the later image wins.
   */
  public void initButtons() {
    for (OnBoardingButton mOnBoardingButton : onBoardingButtons) {
      // Extra Image buttons
      if (mOnBoardingButton.buttonImage != null) {
        // The outer switch picks the row by vertical percentage, the inner switch the column.
        switch (mOnBoardingButton.verticalPosition) {
          case PERCENT_05:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                // The slot is made visible even if setButtonImage then finds no image source and
                // only logs.
                binding.onboardingButton105.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton105, mOnBoardingButton.buttonImage);
                // A null listener leaves whatever listener the slot already had, so a later button
                // without one keeps an earlier button's listener.
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton105.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton205.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton205, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton205.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton305.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton305, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton305.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }

            // This break ends the vertical case; without it control would fall into PERCENT_10 and
            // fill a slot in that row as well.
            break;
          // Each following row repeats the same pattern; only the percentage suffix of the slot
          // names changes.
          case PERCENT_10:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton110.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton110, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton110.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton210.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton210, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton210.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton310.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton310, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton310.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }

            break;
          case PERCENT_20:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton120.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton120, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton120.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton220.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton220, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton220.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton320.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton320, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton320.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }
            break;
          case PERCENT_30:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton130.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton130, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton130.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton230.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton230, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton230.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton330.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton330, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton330.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }
            break;
          case PERCENT_40:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton140.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton140, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton140.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton240.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton240, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton240.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton340.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton340, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton340.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }
            break;
          case PERCENT_50:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton150.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton150, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton150.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton250.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton250, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton250.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton350.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton350, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton350.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }
            break;
          case PERCENT_60:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton160.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton160, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton160.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton260.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton260, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton260.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton360.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton360, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton360.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }
            break;
          case PERCENT_70:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton170.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton170, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton170.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton270.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton270, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton270.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton370.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton370, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton370.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }
            break;
          case PERCENT_80:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton180.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton180, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton180.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton280.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton280, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton280.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton380.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton380, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton380.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }
            break;
          case PERCENT_90:
            switch (mOnBoardingButton.horizontalPosition) {
              case LEFT:
                binding.onboardingButton190.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton190, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton190.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case CENTER:
                binding.onboardingButton290.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton290, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton290.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
              case RIGHT:
                binding.onboardingButton390.setVisibility(View.VISIBLE);
                setButtonImage(binding.onboardingButton390, mOnBoardingButton.buttonImage);
                if (mOnBoardingButton.onClickListener != null) {
                  binding.onboardingButton390.setOnClickListener(mOnBoardingButton.onClickListener);
                }
                break;
            }
            break;
        }
      }
    }
  }

  /**
   * Uses the first source present, in this order: URL, bitmap, drawable, resource id, plain text,
   * styled onboarding text. A URL is loaded by Picasso, with placeholder and error images set only
   * when their ids are positive. A null image or no source only logs an error and leaves the view
   * unchanged.
   */
  public void setButtonImage(ImageView mImageView, OnBoardingButtonImage mImage) {
    if (mImage != null) {
      if (mImage.getImageURL() != null) {
        RequestCreator requestCreator = Picasso.get().load(mImage.getImageURL());
        if (mImage.getPlaceholderImage() > 0) {
          requestCreator.placeholder(mImage.getPlaceholderImage());
        }
        if (mImage.getErrorImage() > 0) {
          requestCreator.error(mImage.getErrorImage());
        }
        requestCreator.into(mImageView);
      } else if (mImage.getImageBitMap() != null) {
        mImageView.setImageBitmap(mImage.getImageBitMap());
      } else if (mImage.getImageDrawable() != null) {
        mImageView.setImageDrawable(mImage.getImageDrawable());
      } else if (mImage.getImageResource() != 0) {
        mImageView.setImageResource(mImage.getImageResource());
      } else if (StringUtils.isNotEmpty(mImage.getText())) {
        // getResources needs the fragment to be attached to a context.
        mImageView.setImageDrawable(new TextDrawable(getResources(), mImage.getText()));
      } else if (mImage.getOnBoardingText() != null) {
        // Without a context this branch sets nothing and logs nothing.
        if (getContext() != null) {
          // Text, size, colour and typeface are all applied before the drawable is put on the
          // view.
          Drawable textDrawable = new TextDrawableAdvanced(getContext());
          ((TextDrawableAdvanced) textDrawable).setText(mImage.getOnBoardingText().getText());
          ((TextDrawableAdvanced) textDrawable).setTextSize(mImage.getOnBoardingText().getTextSize());
          ((TextDrawableAdvanced) textDrawable).setTextColor(mImage.getOnBoardingText().getColor());
          ((TextDrawableAdvanced) textDrawable).setTypeface(mImage.getOnBoardingText().getTypeFace());
          mImageView.setImageDrawable(textDrawable);
        }
      } else {
        Log.e(TAG, "No Image found OnBoarding ImageButton");
      }
    } else {
      Log.e(TAG, "Image null for OnBoarding ImageButton");
    }
  }

  /**
   * Same order as setButtonImage, except that a background colour is tried before the resource id
   * and there is no text option. The colour goes through setBackgroundColor, so it fills the
   * view's background rather than its image.
   */
  public void setBackgroundImage(ImageView mBackgroundImageView, OnBoardingBackgroundImage mImage) {
    if (mImage != null) {
      if (mImage.getImageURL() != null) {
        RequestCreator requestCreator = Picasso.get().load(mImage.getImageURL());
        if (mImage.getPlaceholderImage() > 0) {
          requestCreator.placeholder(mImage.getPlaceholderImage());
        }
        if (mImage.getErrorImage() > 0) {
          requestCreator.error(mImage.getErrorImage());
        }
        requestCreator.into(mBackgroundImageView);
      } else if (mImage.getImageBitMap() != null) {
        mBackgroundImageView.setImageBitmap(mImage.getImageBitMap());
      } else if (mImage.getImageDrawable() != null) {
        mBackgroundImageView.setImageDrawable(mImage.getImageDrawable());
      } else if (mImage.getBackgroundColor() != null) {
        mBackgroundImageView.setBackgroundColor(mImage.getBackgroundColor());
      } else if (mImage.getImageResource() != 0) {
        // The resource goes to the binding's background view rather than the passed view, and is
        // skipped when binding is null; called from onCreateView, both are the same view.
        if (binding != null) {
          binding.onboardingBackgroundImage.setBackgroundResource(mImage.getImageResource());
        }
      } else {
        Log.e(TAG, "No Background Image found OnBoardingPage");
      }
    } else {
      Log.e(TAG, "BackgroundImage null for OnBoardingPage");
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping the binding releases the destroyed view hierarchy while the fragment may live on;
    // initButtons must not run again until onCreateView has.
    binding = null;
  }

  /**
   * Collects a page's content: the background is given to the constructor and buttons are appended
   * in call order, which is also the order initButtons processes them.
   */
  public static class Builder {
    /**
     * Starts empty, so a page built without addButton skips initButtons.
     */
    ArrayList<OnBoardingButton> onBoardingButtons = new ArrayList<>();
    OnBoardingBackgroundImage backgroundImage;

    public Builder(OnBoardingBackgroundImage mBackgroundImage) {
      this.backgroundImage = mBackgroundImage;
    }

    /**
     * Returns the builder itself so calls can be chained.
     */
    public Builder addButton(OnBoardingButton mOnBoardingButton) {
      onBoardingButtons.add(mOnBoardingButton);
      return this;
    }

    /**
     * Throws IllegalStateException when the background is null, so every built page has one; a
     * page with no buttons is allowed.
     */
    public OnBoardingPage build() {
      if (backgroundImage == null) {
        throw new IllegalStateException("No Image set as Background");
      }
      return new OnBoardingPage(this);
    }
  }
}
