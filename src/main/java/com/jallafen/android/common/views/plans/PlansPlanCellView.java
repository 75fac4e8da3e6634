/*
 * Shows one plan as a row with its name, a length/frequency/difficulty summary, a square thumbnail
 * and tinted caret and rating stars. setData stores the Plan from the map and redraws the row. The
 * click handler reads that stored Plan to send its id to the selection delegate, so setData must
 * run before a tap. getPlan exposes the same stored instance.
 */
package com.jallafen.android.common.views.plans;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.util.Map;

public class PlansPlanCellView extends ItemView {

    private final static String TAG = "PlansPlanCellView";

    /**
     * Holds the plan from the last setData call, and is null until then.
     */
    private Plan plan;

    @PIView
    private TextView nameTextView;

    @PIView
    private TextView descriptionTextView;

    @PIView
    private RatingBar ratingBarView;

    @PIView
    private StateImageView mainImageView;

    @PIView
    private ImageView bannerImageView;

    public PlansPlanCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate delegate) {
        super(context, delegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_plans_plan_cell);
    }

    @PIMethod
    private void setupRatingBarView(RatingBar ratingBar) {
        // set the color of the rating bar
        if (ratingBar.getProgressDrawable() == null) return;
        // Tinting works only when the progress drawable is a LayerDrawable that has both a
        // background layer and a progress layer. Otherwise the stars keep the layout's colors.
        if (!(ratingBar.getProgressDrawable() instanceof LayerDrawable)) return;
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        Drawable starsBackground = stars.findDrawableByLayerId(android.R.id.background);
        Drawable starsProgress = stars.findDrawableByLayerId(android.R.id.progress);
        if (starsBackground == null) return;
        if (starsProgress == null) return;
        int progressColor = getResources().getColor(R.color.star_rating_on_color);
        int backgroundColor = getResources().getColor(R.color.star_rating_off_color);
        // SRC_ATOP paints the color only where the star drawable is already opaque, so the star
        // shapes are kept and only recolored.
        starsBackground.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP);
        starsProgress.setColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP);
    }

    @PIMethod
    private void setupCaretImageView(ImageView caretImageImageView) {
        caretImageImageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }


    @PIMethod
    private void setupItemButtonView(Button itemButtonView) {
        itemButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, a plan whose id is 42 sends ("view", "plan", "42").
                notifySelectionDelegate("view", "plan", "" + plan.getPlanId());
            }
        });
    }

    public Plan getPlan() {
        return plan;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setData(Map newData) {
        super.setData(newData);
        // The map must hold a non-null Plan under "plan", because updateUi calls into it right
        // away.
        plan = (Plan)newData.get("plan");
        updateUi();
    }

    /**
     *
     * update the label and images based on the data from the model
     */
    private void updateUi() {
        String summary = "";
        // For example, a recommended length of 30, three plan days and a difficulty of Beginner
        // give "30 Days / 3 x Week / Beginner". The middle number is the size of the plan's days
        // collection.
        summary += plan.getRecommendedLength() + " Days / " + plan.getDays().size() + " x Week / " + plan.getDifficultyLevel();

        nameTextView.setText(plan.getName().trim());
        descriptionTextView.setText(summary);
        // The rating bar is hidden on every update, so its tinting has no visible effect in this
        // row.
        ratingBarView.setVisibility(View.GONE);

        updateImageUI();

        // The layout may not contain a banner, in which case the premium check below is skipped.
        if (bannerImageView == null) return;

        if (plan.getIsPremium()) {
            bannerImageView.setImageResource(R.drawable.plan_banner_pro);
        } else {
            bannerImageView.setImageResource(R.drawable.plan_banner_free);
        }
        // The banner image is chosen by premium status, but it is then always set to GONE.
        bannerImageView.setVisibility(View.GONE);
    }

    /**
     *
     * update the images for the cell based on the data for the cell
     */
    private void updateImageUI() {
        String imageURL = plan.getSmallPlanImage();
        // The same dimension is used for both sides, so the thumbnail is loaded as a square.
        int size = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(size, size).setImage(imageURL).load();
    }

}
