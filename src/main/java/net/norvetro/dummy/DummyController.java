/*
 * Engine implementation that builds its own no-op collaborators from this package when it is
 * constructed. getPlaceRegistry and getAdShowingController return the same held objects on every
 * call. activate, deactivate, reactivate and handleControlEvent perform no work.
 */
package net.norvetro.dummy;

import android.content.Context;

import lombok.NonNull;

import net.norvetro.core.AdShowingController;
import net.norvetro.core.ContentPreLoader;
import net.norvetro.core.Engine;
import net.norvetro.core.PlaceRegistry;
import net.norvetro.core.StatSender;
import net.norvetro.core.SystemState;
import net.norvetro.data.AppSection;
import net.norvetro.data.KeyedTrigger;

public class DummyController implements Engine {
    /**
     * Created for each controller instance, so separate controllers never share a registry.
     */
    private final PlaceRegistry placeProvider = new DummyPlaceProvider();
    private net.norvetro.core.AdLoader appListener = new DummyAppListener();
    private StatSender eventHandler = new DummyEventHandler();
    private ContentPreLoader adLoader = new DummyAdLoader();
    private SystemState deviceInfo = new DummyDeviceInfo();
    private AdShowingController sectionListener = new DummySectionListener();


    @NonNull
    @Override
    public PlaceRegistry getPlaceRegistry() {
        return placeProvider;
    }

    @NonNull
    @Override
    public AdShowingController getAdShowingController() {
        return sectionListener;
    }

    /**
     * Ignores the context and section; this method does not start any collaborator either, so
     * their state stays at its defaults.
     */
    @Override
    public void activate(@NonNull Context context, @NonNull AppSection section) {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public void reactivate() {

    }

    @Override
    public void handleControlEvent(@NonNull KeyedTrigger controlEvent) {

    }
}
