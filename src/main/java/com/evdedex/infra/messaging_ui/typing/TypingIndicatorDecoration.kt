/*
 * Draws a typing indicator, an avatar plus an ellipsis animation, below the last visible row of a
 * RecyclerView. onDraw inflates and lays out the indicator view once. While visible, each draw
 * pass moves the canvas to the last child's bottom, draws the view, steps the AnimationDrawable's
 * frames by hand against uptime, and invalidates the parent so drawing goes on. getItemOffsets
 * reserves space under the last adapter position from the indicator's measured height, and
 * setTyping sets the visible flag and avatar URL that both passes read.
 */
package com.evdedex.infra.messaging_ui.typing

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evdedex.infra.messaging_ui.ColorResources
import com.evdedex.infra.messaging_ui.DrawableResources
import com.evdedex.infra.messaging_ui.IdResources
import com.evdedex.infra.messaging_ui.LayoutResources
import com.evdedex.infra.ui.util.CircleTransform
import com.evdedex.infra.utils.ImageLoader

/**
 * Animated typing indicator decoration responsible for
 * displaying agent's avatar with animated ellipsis after the recycler view item.
 */
internal class TypingIndicatorDecoration : RecyclerView.ItemDecoration() {

    private lateinit var avatarView: ImageView
    private lateinit var ellipsisView: ImageView
    /**
     * Stays null until the first onDraw; once it is non-null, the lateinit views below have been
     * assigned.
     */
    private var indicatorRoot: View? = null
    private lateinit var ellipsisDrawable: AnimationDrawable
    private var visible: Boolean = false
    private var agentAvatarUrl: String = ""
    /**
     * Index into the ellipsis drawable's frames, wrapped modulo the frame count.
     */
    private var frameIndex: Int = 0
    /**
     * Uptime in millis of the last frame switch; starting at 0 makes the first draw advance at
     * once.
     */
    private var lastFrameTime: Long = 0

    /**
     * Uses the current frame's own duration. With 200 ms frames and lastFrameTime 1000, a draw at
     * 1150 keeps the frame, while a draw at 1201 advances it and sets lastFrameTime to 1201. With
     * 3 frames, index 2 wraps to 0.
     */
    private fun drawIndicator(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val delay = ellipsisDrawable.getDuration(frameIndex)
        if (lastFrameTime + delay < now) {
            lastFrameTime = now
            frameIndex++
            frameIndex %= ellipsisDrawable.numberOfFrames
            ellipsisView.setImageDrawable(ellipsisDrawable.getFrame(frameIndex))
        }
        // The !! holds only because onDraw inflates the view before calling here.
        indicatorRoot!!.draw(canvas)
    }

    /**
     * Measures the detached view as a child of parent. Width is bounded by the parent width minus
     * horizontal padding, and height is unspecified, so the view takes its natural height.
     */
    private fun layoutIndicator(view: View, parent: RecyclerView) {
        // Fallback so getChildMeasureSpec below has a width and height to read.
        if (view.layoutParams == null) {
            view.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
        val childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)
        view.measure(childWidth, childHeight)
        // Laid out at the origin; its on-screen position comes only from the canvas translation in
        // onDraw.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /**
     * An empty URL shows the placeholder tinted by a multiply filter. Otherwise the untinted
     * placeholder shows while ImageLoader fetches a circle-cropped image.
     */
    private fun loadAvatar(view: ImageView, url: String) {
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(DrawableResources.avatarPlaceholder)
            view.setColorFilter(
                ContextCompat.getColor(view.context, ColorResources.avatarPlaceholder),
                PorterDuff.Mode.MULTIPLY
            )
        } else {
            view.setImageResource(DrawableResources.avatarPlaceholder)
            // Clears a tint left by an earlier empty-URL call, since an ImageView's color filter
            // also applies to any image set later.
            view.setColorFilter(null)

            val imageLoader = ImageLoader.with(view.context)
                .load(url)
                .apply {
                    noPlaceholder()
                    transform(CircleTransform())
                }
            imageLoader.into(view)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Without an adapter, the offsets stay as super set them.
        val adapter = parent.adapter ?: return

        // Only the last adapter position gets bottom space, the indicator height plus 2 px; before
        // onDraw has inflated the indicator, only the 2 px.
        outRect.bottom = if (visible) {
            val position = parent.getChildAdapterPosition(view)
            if (position == adapter.itemCount - 1) {
                // Give additional space for the last item displaying indicator.
                (indicatorRoot?.height ?: 0) + 2
            } else {
                0
            }
        }
        else {
            0
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        parent.adapter ?: return

        //Initialize indicator.
        if (indicatorRoot == null) {
            // Inflated against parent for its layout params but not attached, so the view is never
            // in the hierarchy and is drawn only by hand.
            indicatorRoot = LayoutInflater.from(parent.context).inflate(LayoutResources.typingIndicator, parent, false)

            indicatorRoot?.apply {
                // Throws if the layout lacks this id.
                avatarView = findViewById<ImageView>(IdResources.bubbleAvatar)!!
                if (agentAvatarUrl.isNotEmpty()) {
                    loadAvatar(avatarView, agentAvatarUrl)
                }
                ellipsisView = findViewById<ImageView>(IdResources.typingAnimatedIndicator)!!
                // The cast requires the view's drawable to be an AnimationDrawable; its frames are
                // read one by one and it is never started.
                ellipsisDrawable = ellipsisView.drawable as AnimationDrawable

                layoutIndicator(this, parent)
            }
            // The rows were laid out before the indicator had a height: the last one takes its space now.
            parent.post { parent.invalidateItemDecorations() }
        }

        //Draw animated typing indicator.
        if (!visible) {
            // Only the ellipsis is hidden; in this branch nothing is drawn at all.
            ellipsisView.visibility = View.GONE
        }
        else {
            ellipsisView.visibility = View.VISIBLE

            //Find last message and display the typing indicator after it.
            val lastMessage = parent.getChildAt(parent.childCount - 1)
            // getChildAt returns null when there are no children (index -1), which skips drawing.
            lastMessage?.apply {
                canvas.save()
                // bottom is the last child's bottom in parent coordinates, so the indicator sits
                // right under it.
                canvas.translate(0f, bottom.toFloat())
                drawIndicator(canvas)
                canvas.restore()
            }
            // Requests another draw on every pass while visible, which keeps the frame stepping
            // going until setTyping(false).
            parent.invalidate()
        }
    }

    /**
     * Toggle typing indicator visibility.
     * @param typing Flag to decide to show or hide
     */
    fun setTyping(typing: Boolean, agentAvatarUrl: String) {
        visible = typing
        this.agentAvatarUrl = agentAvatarUrl
        // Before inflation only the URL is stored, and onDraw loads it later.
        if (indicatorRoot != null) {
            if (typing) {
                loadAvatar(avatarView, agentAvatarUrl)
            }
        }
    }
}
