package cn.m4399.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * A base dialog for reusing.
 *
 */
public class BaseDialog extends Dialog {

    /**
     * The builder class for compose a {@link BaseDialog}.
     *
     */
    public static class Builder {

        private BuildParams mParams;

        /**
         * Only use activity contexts to create the dialog.
         *
         * @param context Activity context
         */
        public Builder(Context context) {
            // A dialog window needs an activity's window token, so any other context is rejected
            // here instead of failing later when the dialog is shown.
            if (context instanceof Activity) {
                mParams = new BuildParams(context);
            } else {
                throw new IllegalArgumentException("Only Activit context can be used to create BaseDialog");
            }
        }

        /**
         * Custom the dialog layout. Use this to provide a custom layout with
         * title, message and button bar.
         *
         * @param layoutId The resource id of the custom layout
         * @return The builder
         */
        public Builder setLayoutId(int layoutId) {
            mParams.layoutId = layoutId;
            return this;
        }

        /**
         * Set the theme for dialog. Affecting style of the masked background, etc.
         *
         * @param themeId The theme id for dialog
         * @return The builder
         */
        public Builder setTheme(int themeId) {
            mParams.themeId = themeId;
            return this;
        }

        /**
         * Set the dialog size.
         *
         * @param size A width and height for dialog
         * @return The builder
         */
        public Builder setSize(Pair<Integer, Integer> size) {
            mParams.size = size;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mParams.cancelable = cancelable;
            return this;
        }

        /**
         * Set a title by text
         *
         * @param titleText The content of the title
         * @return The builder
         */
        public Builder setTitle(CharSequence titleText) {
            mParams.titleText = titleText;
            return this;
        }

        /**
         * Set a title area by user-custom view
         *
         * @param titleView The view instance for title
         * @return The builder
         */
        public Builder setTitle(View titleView) {
            // A null view is ignored and any earlier title view stays. The text setters instead
            // store null as given.
            if (null != titleView) {
                mParams.titleView = titleView;
            }
            return this;
        }

        /**
         * Set a title by text with a dismiss button on the right.
         *
         * @param titleText The content of the title
         * @param dismissable This title can be dismissed
         * @return The builder
         */
        public Builder setTitle(CharSequence titleText, boolean dismissable) {
            mParams.titleText = titleText;
            mParams.titleDismissable = dismissable;
            return this;
        }

        /**
         * Set the message content. This will be invalid if you set the custom content view.
         *
         * @param message The message content
         * @return The builder
         */
        public Builder setMessage(CharSequence message) {
            // Ignored when a content view is also set, because setupContent uses the content view
            // first.
            mParams.message = message;
            return this;
        }

        /**
         * Set content area via user-custom view
         *
         * @param contentView The view instance for main content
         * @return The builder
         */
        public Builder setContentView(View contentView) {
            mParams.contentView = contentView;
            return this;
        }

        /**
         * Set button for right side of button bar
         *
         * @param buttonText Content text
         * @param listener Listener for button clicks
         * @return The builder
         */
        public Builder setPositiveButton(CharSequence buttonText, OnClickListener listener) {
            mParams.positiveText = buttonText;
            mParams.positiveListener = listener;
            return this;
        }

        /**
         * Set button for left side of button bar
         *
         * @param buttonText Content text
         * @param listener Listener for button clicks
         * @return The builder
         */
        public Builder setNegativeButton(CharSequence buttonText, OnClickListener listener) {
            mParams.negativeText = buttonText;
            mParams.negativeListener = listener;
            return this;
        }

        /**
         * Set callback for dialog dismiss due to anything.
         *
         * @param listener The callback for dialog dismiss
         * @return The builder
         */
        public Builder setOnDismissListener(OnDismissListener listener) {
            mParams.dismissListener = listener;
            return this;
        }

        /**
         * @return BaseDialog
         */
        public BaseDialog build() {
            // Ids of zero or below mean unset. BuildParams leaves both at 0 unless a setter ran,
            // so the bundled layout and style are used.
            if (0 >= mParams.layoutId) {
                mParams.layoutId = FtnnRes.RLayout("m4399_com_base_dialog");
            }

            if (0 >= mParams.themeId) {
                mParams.themeId = FtnnRes.RStyle("m4399BaseDialogStyle");
            }

            // The dialog keeps this same params object. Setter calls made after build still change
            // the dialog until its onCreate runs.
            return new BaseDialog(mParams.context, mParams);
        }

    }

    protected LinearLayout titleArea;
    protected FrameLayout titleContainer;
    protected FrameLayout contentContainer;

    protected BuildParams params;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    protected BaseDialog(Context context, BuildParams params) {
        super(context, params.themeId);
        this.params = params;
        // This holder is inflated without a parent and is never shown itself. Its default title,
        // message and dismissable panel are moved out of it into the real containers when used. A
        // moved view is no longer found here, so each one can be placed only once.
        titleArea = (LinearLayout) LayoutInflater.from(context).inflate(
                FtnnRes.RLayout("m4399_com_base_dialog_default_sections"), null, false);
        // BuildParams defaults cancelable to false, so the dialog cannot be cancelled unless
        // setCancelable(true) was called on the builder.
        setCancelable(this.params.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root of the layout must be a LinearLayout. This inflated copy is only used when a
        // size is given; otherwise setContentView inflates the layout again by id.
        final LinearLayout container = (LinearLayout) LayoutInflater.from(getContext()).inflate(params.layoutId, null,
                false);

        if (null != params.size) {
            // first is the width and second the height, passed as layout parameters, e.g.
            // Pair(600, 400).
            setContentView(container, new ViewGroup.LayoutParams(params.size.first, params.size.second));
        } else {
            setContentView(params.layoutId);
        }

        // These are null if the layout lacks these ids. setupTitle and setupContent add custom
        // views to them without checking, so a custom layout given a title or content view must
        // define them.
        titleContainer = findViewById(resolveId("base_dialog_title_erea"));
        contentContainer = findViewById(resolveId("base_dialog_main_content"));

        apply();
    }

    /**
     * Works only after onCreate, since titleContainer is null before that. A second call does
     * nothing, because the default title has already left titleArea.
     */
    public void setTitle(CharSequence title) {
        TextView defaultTitle = titleArea.findViewById(resolveId("base_dialog_default_title"));

        if (null != title && null != defaultTitle && null != titleContainer) {
            defaultTitle.setText(title);
            titleArea.removeView(defaultTitle);
            titleContainer.addView(defaultTitle);
        }
    }

    public void setMessage(CharSequence message) {
        TextView defaultMessage = titleArea.findViewById(resolveId("base_dialog_default_content"));
        if (null != message && null != defaultMessage && null != contentContainer) {
            defaultMessage.setText(message);
            titleArea.removeView(defaultMessage);
            contentContainer.addView(defaultMessage);
        }
    }

    protected void apply() {
        if (null == params) {
            return;
        }

        setupTitle();
        setupContent();
        setupButtons();

        if (null != params.dismissListener) {
            setOnDismissListener(params.dismissListener);
        }
    }

    private void setupContent() {
        if (null != params.contentView) {
            contentContainer.addView(params.contentView);
        } else {
            setMessage(params.message);
        }
    }

    private void setupTitle() {
        if (null != params.titleView) {
            titleContainer.addView(params.titleView);
        } else if (null != params.titleText) {
            // The close button only dismisses. It does not call the negative listener, but a
            // dismiss listener set on the builder still fires.
            if (params.titleDismissable) {
                LinearLayout panel = titleArea.findViewById(resolveId("base_dialog_dismissable_title"));
                TextView title = panel.findViewById(resolveId("tv_title"));
                title.setText(params.titleText);
                ImageButton button = panel.findViewById(resolveId("iv_dismiss"));

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BaseDialog.this.dismiss();
                    }
                });

                titleArea.removeView(panel);
                titleContainer.addView(panel);
            } else {
                setTitle(params.titleText);
            }
        } else {
            // With no title of any kind, both the title area and its separator are hidden so no
            // empty band remains.
            titleContainer.setVisibility(View.GONE);
            ImageView separator = findViewById(resolveId("base_dialog_separator"));
            if (null != separator) {
                separator.setVisibility(View.GONE);
            }
        }
    }

    private void setupButtons() {
        // Whether a button shows depends on its text, not its listener. A button with text and a
        // null listener is shown, but clicking it does nothing and does not dismiss.
        boolean hasPositiveButton = (params.positiveText != null);
        boolean hasNegativeButton = (params.negativeText != null);

        Button positiveButton = findViewById(resolveId("base_dialog_right_btn"));
        if (null != positiveButton) {
            if (hasPositiveButton) {
                positiveButton.setText(params.positiveText);
                if (null != params.positiveListener) {
                    positiveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            params.positiveListener.onClick(BaseDialog.this, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                positiveButton.setVisibility(View.GONE);
            }
        }

        Button negativeButton = findViewById(resolveId("base_dialog_left_btn"));
        if (null != negativeButton) {
            if (hasNegativeButton) {
                negativeButton.setText(params.negativeText);
                if (null != params.negativeListener) {
                    negativeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            params.negativeListener.onClick(BaseDialog.this, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                negativeButton.setVisibility(View.GONE);
            }
        }

        // The whole bar is hidden only when neither button has text.
        if (!hasNegativeButton && !hasPositiveButton) {
            LinearLayout buttonBarContainer = findViewById(resolveId("base_dialog_ll_btns_container"));
            if (null != buttonBarContainer) {
                buttonBarContainer.setVisibility(View.GONE);
            }
        }
    }

    private int resolveId(String resourceName) {
        return FtnnRes.RId(resourceName);
    }

    /**
     * Fields not set through the builder keep Java defaults: null, false and 0. The 0 ids are
     * replaced in build().
     */
    private static class BuildParams {

        public View titleView;
        public CharSequence titleText;
        public boolean titleDismissable;
        public CharSequence message;
        public View contentView;
        public Context context;

        public CharSequence positiveText;
        public OnClickListener positiveListener;

        public CharSequence negativeText;
        public OnClickListener negativeListener;

        public int layoutId;
        public int themeId;
        public boolean cancelable;
        public OnDismissListener dismissListener;
        public Pair<Integer, Integer> size;

        public BuildParams(Context context) {
            this.context = context;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Views and listeners are left out.
            sb.append("BuildParams [mCancelable=").append(cancelable)
                    .append(", mTitleText=").append(titleText)
                    .append(", mMessage=").append(message).append(", ")
                    .append("mPositiveButtonText=").append(positiveText)
                    .append(", mNegativeButtonText=").append(negativeText)
                    .append("]");
            return sb.toString();
        }
    }
}
