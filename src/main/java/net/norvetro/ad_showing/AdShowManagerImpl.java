/*
 * Schedules which ads run in which on-screen ad places for the current app section. Lifecycle
 * calls, control events, place changes and runner callbacks post messages to a handler. Each
 * dispatch pass finishes due runners, pauses ones that cannot run, prepares, then tries several
 * start strategies before rescheduling itself after the shortest computed wait, at most 60
 * seconds. Timing comes from AdRules applied to each ad and to fired control triggers kept in a
 * FiredTriggerRegistry, and runnersByPlace remembers which runner last started in each place.
 * start, resume or switchSection must set a section and context before a pass does any work;
 * deactivate clears them.
 */
package net.norvetro.ad_showing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

import net.norvetro.core.AdLoader;
import net.norvetro.core.AdShowingController;
import net.norvetro.core.ContentPreLoader;
import net.norvetro.core.PlaceRegistry;
import net.norvetro.core.StatSender;
import net.norvetro.core.SystemState;
import net.norvetro.data.Advertisement;
import net.norvetro.data.AppSection;
import net.norvetro.data.PlaceType;
import net.norvetro.data.events.EventBannerExpand;
import net.norvetro.data.events.EventBannerInnerLinkOpen;
import net.norvetro.data.events.EventBannerLinkOpen;
import net.norvetro.data.events.EventBannerShow;
import net.norvetro.data.places.PlaceStatic;
import net.norvetro.util.Logger;
import net.norvetro.util.UrlKnocker;

public class AdShowManagerImpl implements AdShowingController
{
	private static final String TAG = "ADKIT-AdShowManagerImpl";

	// Message 1 carries the reason of a dispatch pass
	private final Handler handler = new Handler(new Handler.Callback()
	{
		// The handler uses the looper of the thread that builds the manager, so every dispatch
		// runs there. Any message other than what == 1 is left unhandled so the handler falls
		// through to its default handling; obj is the reason string put in by requestDispatch or
		// scheduleDispatch.
		@Override
		public boolean handleMessage (@NonNull Message msg)
		{
			boolean result = false;
			if (msg.what == 1)
			{
				AdShowManagerImpl.this.dispatch(msg.obj.toString());
				result = true;
			}

			return result;
		}
	});
	/**
	 * Reacts to events from runners in the pool: loads and finishes trigger a new pass, URL
	 * requests and displays send statistics, and expansion moves the runner to the expanded place.
	 */
	private final AdRunner.AdRunnerListener runnerListener = new AdRunner.AdRunnerListener()
	{
		@Override
		public void onAdLoaded (@NonNull AdRunner adRunner)
		{
			requestDispatch("adRunnerListener.onContentLoaded");
		}

		@Override
		public void onUrlRequested (@NonNull AdRunner adRunner, @NonNull String url)
		{
			// A URL equal to the ad's own URL counts as the main banner link; any other URL is
			// logged as an inner link with the URL attached. Both cases then open the URL with an
			// ACTION_VIEW intent on the stored context.
			if (url.equals(adRunner.getAd().getUrl()))
			{
				statSender.send(EventBannerLinkOpen.newBuilder()
						.bannerId(adRunner.getAd().getId())
						.online(systemStateHolder.isOnline())
						.section(section)
						.timestamp(System.currentTimeMillis())
						.build());
			}
			else
			{
				statSender.send(EventBannerInnerLinkOpen.newBuilder()
						.bannerId(adRunner.getAd().getId())
						.online(systemStateHolder.isOnline())
						.section(section)
						.timestamp(System.currentTimeMillis())
						.url(url)
						.build());
			}
			context.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(url)));
		}

		@Override
		public void onFinished (@NonNull AdRunner adRunner, @NonNull AdRunner.FinishReason finishReason)
		{
			// The runner is dropped from runnersByPlace before the pass, so its old place can be
			// taken by another runner.
			unregisterRunner(adRunner);
			requestDispatch("adRunnerListener.onFinished");
		}

		@Override
		public void onExpandPrepared (@NonNull AdRunner adRunner)
		{
			// Unregistering first frees the place it ran in. The start uses expand mode, so only
			// the guards in startRunner decide whether it succeeds, with no schedule check.
			unregisterRunner(adRunner);
			startRunner(adRunner, realPlaceRegistry.getExpandedPlace(context), true);
		}

		@Override
		public void onDisplayed (@NonNull AdRunner adRunner)
		{
			statSender.send(EventBannerShow.newBuilder()
					.bannerId(adRunner.getAd().getId())
					.online(systemStateHolder.isOnline())
					.section(section)
					.timestamp(System.currentTimeMillis())
					.build());

			// Hits the banner's show tracking URLs in the background after the show event is sent.
			UrlKnocker.knockAsync(adRunner.getAd().getBanner().getUrlsToKnockOnShow());
		}

		@Override
		public void onExpandedDisplayed (@NonNull AdRunner adRunner)
		{
			statSender.send(EventBannerExpand.newBuilder()
					.bannerId(adRunner.getAd().getId())
					.online(systemStateHolder.isOnline())
					.section(section)
					.timestamp(System.currentTimeMillis())
					.build());

			UrlKnocker.knockAsync(adRunner.getAd().getBannerExpanded().getUrlsToKnockOnShow());
		}
	};
	@NonNull
	private final AdRunnerManager runnerPool;
	/**
	 * Milliseconds until the next scheduled pass; reset to 60000 at the start of each dispatch and
	 * only shortened by updateDelay.
	 */
	private long nextCheckDelay;
	@NonNull
	private final FiredTriggerRegistry slots = new FiredTriggerRegistry();
	/**
	 * Place to the runner last started there. Keys are weak, so a place object no longer
	 * referenced elsewhere drops out on its own.
	 */
	private final WeakHashMap<PlaceRegistry.Place, AdRunner> runnersByPlace = new WeakHashMap<>();
	/**
	 * Null while deactivated; dispatch then does nothing and canShow returns false.
	 */
	private AppSection section;
	private Context context;
	@NonNull
	private final AdLoader adLoader;
	@NonNull
	private final StatSender statSender;
	@NonNull
	private final SystemState systemStateHolder;
	@NonNull
	private final ContentPreLoader contentPreLoader;
	@NonNull
	private final PlaceRegistry realPlaceRegistry;

	@Builder(setterPrefix = "set")
	public AdShowManagerImpl (@NonNull AdLoader adLoader,
	                          @NonNull StatSender statSender,
	                          @NonNull SystemState systemStateHolder,
	                          @NonNull ContentPreLoader contentPreLoader,
	                          @NonNull PlaceRegistry realPlaceRegistry)
	{
		if (adLoader == null)
		{
			throw new NullPointerException("adLoader");
		}
		else if (statSender == null)
		{
			throw new NullPointerException("statSender");
		}
		else if (systemStateHolder == null)
		{
			throw new NullPointerException("systemStateHolder");
		}
		else if (contentPreLoader == null)
		{
			throw new NullPointerException("contentPreLoader");
		}
		else if (realPlaceRegistry == null)
		{
			throw new NullPointerException("realPlaceRegistry");
		}
		else
		{
			this.adLoader = adLoader;
			this.statSender = statSender;
			this.systemStateHolder = systemStateHolder;
			this.contentPreLoader = contentPreLoader;
			this.realPlaceRegistry = realPlaceRegistry;
			// The pool reports back through runnerListener, which field initialisation has already
			// set by this line.
			runnerPool = new AdRunnerManager(runnerListener, contentPreLoader);
		}
	}

	// Smaller of two delays; a negative delay counts as "none"
	private long minDelay (long left, long right)
	{
		// Worked example: (-1, 5000) gives 5000, (3000, -1) gives 3000, (5000, 3000) gives 3000,
		// and (-1, -1) gives -1, so the result is negative only when both are.
		if (left < 0L)
		{
			left = right;
		}
		else if (right >= 0L && left >= right)
		{
			left = right;
		}
		return left;
	}

	@NonNull
	private ShowSchedule findNextSlot (@NonNull Advertisement ad, @NonNull PlaceRegistry.Place mrp)
	{
		if (ad == null)
		{
			throw new NullPointerException("ad");
		}
		else if (mrp == null)
		{
			throw new NullPointerException("mrp");
		}
		else
		{
			long now = this.now();
			FiredTriggerRegistry.Trigger closest = null;
			// The starting wait depends on how long the place has existed, measured from its
			// timestamp. Each trigger then offers a cooldown wait and replaces the best so far
			// when minDelay picks it, so ties go to the later trigger and a negative wait only
			// wins while the best is also negative. The returned slot is null when the ad's own
			// starting time won.
			long closestTime = AdRules.getStartingTime(ad, now - mrp.getTimestamp());
			Iterator<FiredTriggerRegistry.Trigger> iterator = this.slots.iterator();

			while (iterator.hasNext())
			{
				FiredTriggerRegistry.Trigger trigger = iterator.next();
				long time = AdRules.getCooldownRemaining(ad, trigger.getKey(), trigger.countSince(mrp.getAdView().getPlace()), now - trigger.getElapsedMillis());
				if (this.minDelay(closestTime, time) == time)
				{
					closest = trigger;
					closestTime = time;
				}
			}

			return new ShowSchedule(closest, closestTime);
		}
	}

	private void updateDelay (long delay)
	{
		// A zero or negative result is not stored, so a pass never schedules itself at 0: for
		// example 60000 and 12000 become 12000, while 60000 and 0 leave 60000.
		long newDelay = this.minDelay(this.nextCheckDelay, delay);
		if (newDelay > 0L)
		{
			this.nextCheckDelay = newDelay;
		}
	}

	private void scheduleDispatch (@NonNull String reason, long delay)
	{
		if (reason == null)
		{
			throw new NullPointerException("reason");
		}
		else
		{
			this.handler.sendMessageDelayed(this.handler.obtainMessage(1, reason), delay);
		}
	}

	private void pauseInvisibleRunner (@NonNull net.norvetro.core.AdView rp)
	{
		if (rp == null)
		{
			throw new NullPointerException("rp");
		}
		else
		{
			// Only a place that is hidden but still occupied is considered, and its runner is
			// paused only if it has run for under 500 ms, so an ad that just began in a hidden
			// place is held back while one already shown longer keeps running.
			if (!rp.isVisible() && rp.isBusy())
			{
				AdRunner runner = this.findRunnerForPlace(rp);
				if (runner != null && runner.isRunning() && runner.getRunningTime() < 500L)
				{
					Logger.debug(TAG, "Pausing runner running in invisible place for " + runner.getRunningTime());
					runner.pause();
				}
			}
		}
	}

	private boolean isRunnerDone (@NonNull AdRunner runner)
	{
		if (runner == null)
		{
			throw new NullPointerException("runner");
		}
		else
		{
			// A running runner counts as done when its current run has lost its place, either null
			// or detached; paused or idle runners never count.
			if (runner.isRunning())
			{
				AdRun run = runner.getCurrentRun();
				if (run != null)
				{
					net.norvetro.core.AdView place = run.getRealPlace();
					if (place == null || place.isDetached())
					{
						return true;
					}
				}
			}

			return false;
		}
	}

	private boolean tryStartRunner (@NonNull AdRunner adRunner, @NonNull PlaceRegistry.Place managedRealPlace)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else if (managedRealPlace == null)
		{
			throw new NullPointerException("managedRealPlace");
		}
		else
		{
			ShowSchedule nextSlot = this.findNextSlot(adRunner.getAd(), managedRealPlace);
			boolean result = false;
			// Delay 0 means the ad may start now; a positive delay only shortens the next check,
			// and a negative one (no wait found) changes nothing. The trigger is charged with the
			// show only when the start succeeded.
			if (nextSlot.getDelay() == 0L)
			{
				result = this.startRunner(adRunner, managedRealPlace, false);
				if (result && nextSlot.getSlot() != null)
				{
					nextSlot.getSlot().recordAdShown(adRunner.getAd());
				}
			}
			else if (nextSlot.getDelay() > 0L)
			{
				this.updateDelay(nextSlot.getDelay());
			}

			return result;
		}
	}

	private boolean startRunner (@NonNull AdRunner adRunner, @NonNull PlaceRegistry.Place mrp, boolean expand)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else if (mrp == null)
		{
			throw new NullPointerException("mrp");
		}
		else
		{
			// The runner must not be finished, and the place must be free, visible and of the
			// right kind. The ad must also be runnable now, and no running ad may block it; only
			// then are lower-priority conflicts paused and the place claimed.
			if (!adRunner.isFinished() && !mrp.getAdView().isBusy())
			{
				if (!mrp.getAdView().isVisible())
				{
					return false;
				}

				if (!this.matchesPlace(mrp.getAdView(), adRunner, expand))
				{
					return false;
				}

				if (!this.canRunAd(adRunner))
				{
					return false;
				}

				if (this.hasVisibleConflict(adRunner))
				{
					return false;
				}

				this.stopConflicts(adRunner);
				// The place is recorded before the runner starts, so later passes can find the
				// pairing again in isRunnerStarted and unregisterRunner.
				this.runnersByPlace.put(mrp, adRunner);
				Logger.debug(TAG, "Starting " + adRunner.toString());
				if (expand)
				{
					adRunner.startOnPlace(mrp.getAdView());
				}
				else
				{
					// A normal start also shortens the next check to when this run is due to end
					// or meet a trigger, so finishRunners looks at it on time; an expanded start
					// skips this.
					adRunner.startOrResume(mrp.getAdView());
					ShowSchedule slot = this.findRunnerSlot(adRunner);
					this.updateDelay(slot.getDelay());
				}

				return true;
			}
			else
			{
				return false;
			}
		}
	}

	private boolean matchesPlace (@NonNull net.norvetro.core.AdView place, @NonNull AdRunner adRunner, boolean expand)
	{
		if (place == null)
		{
			throw new NullPointerException("place");
		}
		else if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			// In expand mode any place of type EXPANDED matches; otherwise the place must equal
			// the runner's own place.
			return expand ? place.getPlace().getPlaceType() == PlaceType.EXPANDED : place.getPlace().equals(adRunner.getPlace());
		}
	}

	@Nullable
	private AdRunner findRunnerForPlace (@NonNull net.norvetro.core.AdView rp)
	{
		if (rp == null)
		{
			throw new NullPointerException("rp");
		}
		else
		{
			// Returns the first runner in the section whose current run uses this exact AdView
			// object, compared by identity, or null.
			Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

			AdRunner runner;
			do
			{
				if (!iterator.hasNext())
				{
					return null;
				}

				runner = (AdRunner) iterator.next();
			}
			while (runner.getCurrentRun() == null || runner.getCurrentRun().getRealPlace() != rp);

			return runner;
		}
	}

	private void dispatch (@NonNull String reason)
	{
		if (reason == null)
		{
			throw new NullPointerException("reason");
		}
		else
		{
			Logger.debug(TAG, "Dispatching: " + reason);
			// Dropping pending what == 1 messages merges any queued requests into this pass, and
			// the pass schedules exactly one follow-up at its end.
			this.handler.removeMessages(1);
			// With no section, before start or after deactivate, the pass does nothing and
			// schedules no follow-up, which stops the periodic loop.
			if (this.section != null)
			{
				this.nextCheckDelay = 60000L;
				// Ended and due runners are stopped and unrunnable ones paused before any start,
				// so freed places can be reused in the same pass. Starts then go from expanded
				// runners, to paused ready ones on the fullscreen place, to new pool runners on
				// it, to paused runners on their old or any place, and finally to idle runners on
				// any place.
				this.finishEndedRunners();
				this.finishRunners();
				this.stopRunnersWithoutPlace();
				this.prepareRunners();
				this.resumeFirstPaused();
				this.startFirstReady();
				this.startFromPool();
				this.startUnstartedRunners();
				this.startWaitingRunners();
				if (this.runnerPool.isSectionEmpty(this.section) && this.runnerPool.countAdsInSection(this.section) > 0)
				{
					this.adLoader.load();
				}

				this.scheduleDispatch("scheduled", this.nextCheckDelay);
			}
		}
	}

	private void finishRunnerIfDue (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			// Due means findRunnerSlot reports exactly 0. The trigger that made it due, if any,
			// marks the ad as seen; when the ad's own end time won there is no slot to mark. The
			// delay feeds updateDelay either way.
			ShowSchedule schedule = this.findRunnerSlot(adRunner);
			this.updateDelay(schedule.getDelay());
			if (schedule.getDelay() == 0L)
			{
				Logger.debug(TAG, "Finishing " + adRunner.toString() + " at " + schedule);
				adRunner.stopExternally();
				if (schedule.getSlot() != null)
				{
					schedule.getSlot().markAdSeen(adRunner.getAd());
				}
			}

		}
	}

	private ShowSchedule findRunnerSlot (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			long now = this.now();
			FiredTriggerRegistry.Trigger closest = null;
			// Starts with the time left until the ad's own end, given its elapsed time, and lets
			// each trigger offer a shorter wait from its key, fire count and age, with the same
			// tie and negative rules as findNextSlot.
			long closestTime = AdRules.getTimeUntilEnd(adRunner.getAd(), adRunner.getElapsedTime());
			Iterator<FiredTriggerRegistry.Trigger> iterator = this.slots.iterator();

			while (iterator.hasNext())
			{
				FiredTriggerRegistry.Trigger trigger = iterator.next();
				long time = AdRules.getTriggerWait(adRunner.getAd(), adRunner.getElapsedTime(), trigger.getKey(), trigger.getCount(), now - trigger.getElapsedMillis());
				if (this.minDelay(closestTime, time) == time)
				{
					closest = trigger;
					closestTime = time;
				}
			}

			return new ShowSchedule(closest, closestTime);
		}
	}

	private void requestDispatch (@NonNull String reason)
	{
		if (reason == null)
		{
			throw new NullPointerException("reason");
		}
		else
		{
			// Posted rather than run directly, so callers such as runner callbacks return before
			// the pass starts, and several requests in a row collapse into one pass.
			this.handler.sendMessage(this.handler.obtainMessage(1, reason));
		}
	}

	private boolean canRunAd (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			Advertisement ad = adRunner.getAd();
			// An online-only ad is refused while offline; otherwise the ad's visibility for the
			// current orientation decides.
			return ad.isOnlineOnly() && !this.systemStateHolder.isOnline() ? false : ad.isVisibleOn(this.systemStateHolder.isPortrait());
		}
	}

	private boolean isRunnerStarted (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			// Looks for a ready place already mapped to this runner and tries to start it there
			// again; false if there is no such place or every start there fails.
			Iterator<? extends PlaceRegistry.Place> iterator = this.realPlaceRegistry.getReadyPlaces(this.context).iterator();

			PlaceRegistry.Place placeView;
			do
			{
				if (!iterator.hasNext())
				{
					return false;
				}

				placeView = iterator.next();
			}
			while (this.runnersByPlace.get(placeView) != adRunner || !this.startRunner(adRunner, placeView, false));

			return true;
		}
	}

	private boolean canStartAnywhere (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			// Tries every ready place in order and stops at the first where startRunner succeeds,
			// with no schedule check.
			Iterator<? extends PlaceRegistry.Place> iterator = this.realPlaceRegistry.getReadyPlaces(this.context).iterator();

			PlaceRegistry.Place placeView;
			do
			{
				if (!iterator.hasNext())
				{
					return false;
				}

				placeView = iterator.next();
			}
			while (!this.startRunner(adRunner, placeView, false));

			return true;
		}
	}

	private void resumeRunners ()
	{
		Iterator iterator = this.runnerPool.iterator();

		while (iterator.hasNext())
		{
			AdRunnerManager.ManagedRunner runner = (AdRunnerManager.ManagedRunner) iterator.next();
			// Only finished runners are restarted; running and paused ones are left alone.
			if (runner.getRunner().isFinished())
			{
				runner.getRunner().restart();
			}
		}

	}

	private boolean tryStartAnywhere (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			// Same walk as canStartAnywhere but through tryStartRunner, so the trigger schedule
			// must allow the start.
			Iterator<? extends PlaceRegistry.Place> iterator = this.realPlaceRegistry.getReadyPlaces(this.context).iterator();

			PlaceRegistry.Place placeView;
			do
			{
				if (!iterator.hasNext())
				{
					return false;
				}

				placeView = iterator.next();
			}
			while (!this.tryStartRunner(adRunner, placeView));

			return true;
		}
	}

	private void pauseRunners ()
	{
		Iterator iterator = this.runnerPool.iterator();

		while (iterator.hasNext())
		{
			AdRunnerManager.ManagedRunner runner = (AdRunnerManager.ManagedRunner) iterator.next();
			if (runner.getRunner().isRunning())
			{
				runner.getRunner().pause();
			}
		}

	}

	private boolean hasVisibleConflict (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			// True when any running runner in the section has a place that AdRules says can block
			// this runner's place.
			Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

			AdRunner other;
			do
			{
				if (!iterator.hasNext())
				{
					return false;
				}

				other = (AdRunner) iterator.next();
			}
			while (!other.isRunning() || !AdRules.canBlock(other.getPlace(), adRunner.getPlace()));

			return true;
		}
	}

	private void preloadContent ()
	{
		Iterator iterator = this.runnerPool.iterator();

		while (iterator.hasNext())
		{
			this.contentPreLoader.requestLoad(((AdRunnerManager.ManagedRunner) iterator.next()).getAd());
		}
	}

	private void stopConflicts (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			// Pauses every running runner in the section whose place cannot coexist with the new
			// one, except those that can block it, which keep running.
			Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

			while (true)
			{
				AdRunner conflicting;
				do
				{
					do
					{
						do
						{
							if (!iterator.hasNext())
							{
								return;
							}

							conflicting = (AdRunner) iterator.next();
						}
						while (!conflicting.isRunning());
					}
					while (AdRules.canCoexist(adRunner.getPlace(), conflicting.getPlace()));
				}
				while (AdRules.canBlock(conflicting.getPlace(), adRunner.getPlace()));

				conflicting.pause();
			}
		}
	}

	private void finishEndedRunners ()
	{
		Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

		while (iterator.hasNext())
		{
			AdRunner runner = (AdRunner) iterator.next();
			if (this.isRunnerDone(runner))
			{
				runner.stopExternally();
			}
		}

	}

	private void unregisterRunner (@NonNull AdRunner adRunner)
	{
		if (adRunner == null)
		{
			throw new NullPointerException("adRunner");
		}
		else
		{
			// Only active places are scanned, so a mapping held under a place that is no longer
			// active stays until its weak key is cleared.
			Iterator<? extends PlaceRegistry.Place> iterator = this.realPlaceRegistry.getActivePlaces(this.context).iterator();

			while (iterator.hasNext())
			{
				PlaceRegistry.Place placeView = iterator.next();
				if (this.runnersByPlace.get(placeView) == adRunner)
				{
					this.runnersByPlace.remove(placeView);
				}
			}

		}
	}

	private void finishRunners ()
	{
		Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

		while (iterator.hasNext())
		{
			AdRunner runner = (AdRunner) iterator.next();
			// Expanded runners are not ended by the schedule here.
			if (!runner.isExpanded())
			{
				this.finishRunnerIfDue(runner);
			}
		}

	}

	private void stopRunnersWithoutPlace ()
	{
		Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

		while (iterator.hasNext())
		{
			AdRunner runner = (AdRunner) iterator.next();
			// Pauses running ads that cannot run right now, either because they are online-only
			// while offline or because they are not visible in this orientation.
			if (runner.isRunning() && !this.canRunAd(runner))
			{
				runner.pause();
			}
		}

	}

	private void prepareRunners ()
	{
		Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

		while (iterator.hasNext())
		{
			AdRunner runner = (AdRunner) iterator.next();
			if (!runner.isPrepared())
			{
				runner.prepare();
			}
		}

	}

	private void resumeFirstPaused ()
	{
		Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

		while (iterator.hasNext())
		{
			AdRunner runner = (AdRunner) iterator.next();
			// Starts at most one runner: the first idle expanded runner that startRunner accepts
			// on the expanded place.
			if (!runner.isRunning() && runner.isExpanded() && this.startRunner(runner, this.realPlaceRegistry.getExpandedPlace(this.context), true))
			{
				break;
			}
		}

	}

	private void startFirstReady ()
	{
		Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

		while (iterator.hasNext())
		{
			AdRunner runner = (AdRunner) iterator.next();
			// At most one paused, ready, non-expanded runner is moved to the fullscreen place,
			// without a schedule check.
			if (runner.isPaused() && !runner.isExpanded() && runner.isReady() && this.startRunner(runner, this.realPlaceRegistry.getFullscreenPlace(this.context), false))
			{
				break;
			}
		}

	}

	private void startFromPool ()
	{
		PlaceRegistry.Place place = this.realPlaceRegistry.getFullscreenPlace(this.context);
		Iterator iterator = this.runnerPool.availableRunsInSection(this.section).iterator();

		while (iterator.hasNext())
		{
			AdRunner runner = (AdRunner) iterator.next();
			// Only idle, prepared, ready, non-expanded runners are offered to the fullscreen
			// place, and the schedule must allow them; the loop stops after the first start.
			if (!runner.isRunning() && !runner.isPaused() && runner.isPrepared() && !runner.isExpanded() && runner.isReady() && this.tryStartRunner(runner, place))
			{
				break;
			}
		}

	}

	private void startUnstartedRunners ()
	{
		Iterator iterator = this.runnerPool.adRunsInSection(this.section).iterator();

		while (true)
		{
			AdRunner adRun;
			do
			{
				if (!iterator.hasNext())
				{
					return;
				}

				adRun = (AdRunner) iterator.next();
			}
			while (!adRun.isPaused());

			// A paused runner first tries its old place and takes any ready place only if that
			// fails. The result is ignored; a later pass tries again.
			if (!this.isRunnerStarted(adRun))
			{
				this.canStartAnywhere(adRun);
			}
		}
	}

	private void startWaitingRunners ()
	{
		Iterator iterator = this.runnerPool.availableRunsInSection(this.section).iterator();

		while (iterator.hasNext())
		{
			AdRunner adRun = (AdRunner) iterator.next();
			// Each idle prepared runner may start on any ready place once the schedule allows.
			if (!adRun.isRunning() && !adRun.isPaused() && adRun.isPrepared())
			{
				this.tryStartAnywhere(adRun);
			}
		}

	}

	private long now ()
	{
		return System.currentTimeMillis();
	}

	@Override
	public void deactivate ()
	{
		// Clearing section turns queued and scheduled passes into no-ops, since dispatch checks it
		// first.
		this.realPlaceRegistry.stop(this.context);
		this.slots.pause();
		this.pauseRunners();
		this.section = null;
		this.context = null;
	}

	@Override
	public void start (@NonNull Context context, @NonNull AppSection section)
	{
		if (context == null)
		{
			throw new NullPointerException("context");
		}
		else if (section == null)
		{
			throw new NullPointerException("section");
		}
		else
		{
			this.section = section;
			this.context = context;
			// A fresh start resets all triggers, unlike resume and switchSection, which call
			// onSectionResume and onSectionRestart instead.
			this.slots.reset();
			this.realPlaceRegistry.start(context);
			this.requestDispatch("onAppStarted");
		}
	}

	@Override
	public void updateAds (@NonNull List updatedAdList)
	{
		if (updatedAdList == null)
		{
			throw new NullPointerException("updatedAdList");
		}
		else
		{
			this.runnerPool.updateAds(updatedAdList);
			this.resumeRunners();
			// Runs a pass synchronously rather than posting one, so runners restarted just above
			// are placed before content preloading is requested.
			this.dispatch("onAdsLoaded");
			this.preloadContent();
		}
	}

	@Override
	public void showPlace (@NonNull PlaceRegistry.Place mrp)
	{
		if (mrp == null)
		{
			throw new NullPointerException("mrp");
		}
		else
		{
			// A place that just became hidden may pause its runner at once; the posted pass
			// handles the rest.
			this.pauseInvisibleRunner(mrp.getAdView());
			this.requestDispatch("onRealPlaceNotification(" + mrp.getAdView() + ", " + (mrp.getAdView().isVisible() ? "visible" : "invisible") + ")");
		}
	}

	@Override
	public void handleControlEvent (@NonNull net.norvetro.data.KeyedTrigger evt)
	{
		if (evt == null)
		{
			throw new NullPointerException("evt");
		}
		else
		{
			// The trigger is recorded with the event's own timestamp, so cooldowns count from when
			// the event happened.
			this.slots.trigger(evt.getEvent(), evt.getTimestamp());
			this.requestDispatch("onControlEvent(" + evt.getEvent() + ")");
		}
	}

	@Override
	public boolean canShow (@Nullable String placeId)
	{
		if (this.section == null)
		{
			return false;
		}
		else
		{
			// Mirrors the start guards without starting anything: true when some available runner
			// for this place is idle, prepared, runnable now and unblocked.
			PlaceStatic place = PlaceStatic.of(placeId);
			Iterator iterator = this.runnerPool.availableRunsInSection(this.section).iterator();

			AdRunner adRun;
			do
			{
				if (!iterator.hasNext())
				{
					return false;
				}

				adRun = (AdRunner) iterator.next();
			}
			while (!adRun.getPlace().equals(place) || adRun.isRunning() || !adRun.isPrepared() || !this.canRunAd(adRun) || this.hasVisibleConflict(adRun));

			return true;
		}
	}

	@Override
	public void refresh ()
	{
		// Does not request a pass, so restarted runners are only placed by the next dispatch.
		this.runnerPool.clearRequests();
		this.resumeRunners();
	}

	@Override
	public void resume (@NonNull Context context, @NonNull AppSection section)
	{
		if (context == null)
		{
			throw new NullPointerException("context");
		}
		else if (section == null)
		{
			throw new NullPointerException("section");
		}
		else
		{
			this.section = section;
			this.context = context;
			this.slots.onSectionResume();
			// Resume calls initialize on the registry, while start and switchSection call start.
			this.realPlaceRegistry.initialize(context);
			this.requestDispatch("onAppSectionReActivated");
		}
	}

	@Override
	public void onSystemStateChanged ()
	{
		this.requestDispatch("onSystemStateChanged");
	}

	@Override
	public void switchSection (@NonNull Context context, @NonNull AppSection section)
	{
		if (context == null)
		{
			throw new NullPointerException("context");
		}
		else if (section == null)
		{
			throw new NullPointerException("section");
		}
		else
		{
			this.section = section;
			this.context = context;
			this.slots.onSectionRestart();
			this.realPlaceRegistry.start(context);
			this.requestDispatch("onAppSectionEntered");
		}
	}

	@Override
	public void release ()
	{
		// Stops every unfinished runner, empties the pool, then asks the loader for a fresh ad
		// list.
		this.stopRunners();
		this.runnerPool.updateAds(new ArrayList());
		this.adLoader.load();
	}

	public void stopRunners ()
	{
		Iterator iterator = this.runnerPool.iterator();

		while (iterator.hasNext())
		{
			AdRunnerManager.ManagedRunner runner = (AdRunnerManager.ManagedRunner) iterator.next();
			if (!runner.getRunner().isFinished())
			{
				runner.getRunner().stopExternally();
			}
		}

	}

	/**
	 * Result of a schedule search: delay is the wait in milliseconds, with 0 meaning now, and slot
	 * is the trigger that produced it or null. toString prints the delay, followed by " on " and
	 * the slot key when a slot is present.
	 */
	@Getter
	@EqualsAndHashCode
	private static final class ShowSchedule
	{
		@Nullable
		public final FiredTriggerRegistry.Trigger slot;
		public final long delay;

		public ShowSchedule (@Nullable FiredTriggerRegistry.Trigger slot, long delay)
		{
			this.slot = slot;
			this.delay = delay;
		}

		@Override
		public String toString ()
		{
			return "" + this.delay + (this.slot == null ? "" : " on " + this.slot.getKey());
		}
	}
}
