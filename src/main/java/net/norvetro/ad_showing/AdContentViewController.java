/*
 * Base controller for one piece of ad content shown in an Android view: a subclass builds the
 * view, binds content and releases the view, while the base class keeps a load-requested flag and
 * a destroyed flag and forwards events to the listener. The view is created lazily on the first
 * setContent call and reused for later content. Readiness can be reported once. Click, close and
 * URL events pass only after readiness and before destruction, and error or cancel destroys the
 * controller and fires its callback only on the first call.
 */
package net.norvetro.ad_showing;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import lombok.NonNull;

import net.norvetro.data.DisplayableContent;

public abstract class AdContentViewController
{
	@NonNull
	private final AdContentViewListener listener;
	private final Context context;
	private View view;
	@NonNull
	private DisplayableContent content;
	private boolean loadRequested = false;
	private boolean destroyed = false;

	public AdContentViewController(@NonNull Context context, @NonNull AdContentViewListener listener) {
		if(context == null) {
			throw new NullPointerException("context");
		} else if(listener == null) {
			throw new NullPointerException("listener");
		} else {
			this.context = context;
			this.listener = listener;
		}
	}

	@NonNull
	protected abstract View createView(@NonNull Context context);

	protected abstract void bindContent(@NonNull DisplayableContent content);

	protected abstract void releaseView(@NonNull View view);

	/**
	 * Releases the view only if setContent ever created one; the public paths check isDestroyed
	 * first, so the release runs at most once.
	 */
	private void markDestroyed() {
		this.destroyed = true;
		if(this.view != null) {
			this.releaseView(this.view);
		}

	}

	@NonNull
	public Context getContext() {
		return this.view.getContext();
	}

	/**
	 * Fires onReady at most once, because setting the flag makes canLoad false for every later
	 * call.
	 */
	protected final void notifyReady() {
		if(this.canLoad()) {
			this.loadRequested = true;
			this.listener.onReady(this);
		}

	}

	protected final void notifyError(@Nullable Exception e) {
		if(!this.isDestroyed()) {
			this.markDestroyed();
			this.listener.onError(this, e);
		}

	}

	protected final void cancel() {
		if(!this.isDestroyed()) {
			this.markDestroyed();
			this.listener.onCancelled(this);
		}

	}

	protected final void notifyRequireClose() {
		if(this.canShow()) {
			this.listener.onRequireClose(this);
		}

	}

	protected final void notifyClick() {
		if(this.canShow()) {
			this.listener.onClick(this);
		}

	}

	protected final void notifyRequireOpenUrl(@NonNull String url) {
		if(url == null) {
			throw new NullPointerException("url");
		} else {
			if(this.canShow()) {
				this.listener.onRequireOpenUrl(this, url);
			}

		}
	}

	public final void setContent(@NonNull DisplayableContent content) {
		if(content == null) {
			throw new NullPointerException("content");
		} else {
			if(this.view == null) {
				this.view = this.createView(this.context);
			}

			this.content = content;
			this.bindContent(this.content);
		}
	}

	public final View getView() {
		return this.view;
	}

	public final void close() {
		this.cancel();
	}

	/**
	 * Unlike cancel and close, this destroys silently without notifying the listener.
	 */
	public final void destroy() {
		if(!this.isDestroyed()) {
			this.markDestroyed();
		}

	}

	public boolean canLoad() {
		return !this.isDestroyed() && !this.isLoadRequested();
	}

	public boolean canShow() {
		return !this.isDestroyed() && this.isLoadRequested();
	}

	@NonNull
	public DisplayableContent getContent() {
		return this.content;
	}

	public boolean isLoadRequested() {
		return this.loadRequested;
	}

	public boolean isDestroyed() {
		return this.destroyed;
	}
}
