/*
 * Holds the latest patrol definitions in one shared instance. requestPatrolDefinitions fetches
 * them on the io scheduler, stores the list and signals patrolDefsUpdated, and save triggers that
 * reload after a successful save.
 */
package com.pelvovik.core.android.service;

import com.pelvovik.core.android.model.entity.PatrolDefinition;

import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import kotlin.Unit;

/**
 * Patrol definitions, loaded from and saved to the API.
 */
public class PatrolManager {
    public static final PatrolManager instance = new PatrolManager();

    public static PatrolManager getInstance() {
        return instance;
    }

    /**
     * Empty until the first fetch succeeds; a failed fetch keeps the previous list.
     */
    private List<PatrolDefinition> allPatrolDefinitions = Collections.emptyList();

    /**
     * Carries no data, so subscribers read getAllPatrolDefinitions when it fires; as a
     * PublishSubject, it gives nothing to anyone who subscribes after a fetch.
     */
    public final PublishSubject<Unit> patrolDefsUpdated = PublishSubject.create();

    public List<PatrolDefinition> getAllPatrolDefinitions() {
        return allPatrolDefinitions;
    }

    public void requestPatrolDefinitions() {
        NetworkServices.getInstance().getRegionsAPI().getPatrolDefinitions()
                .subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    allPatrolDefinitions = list;
                    patrolDefsUpdated.onNext(Unit.INSTANCE);
                }, error -> {});
    }

    /**
     * A definition without an id: saving it creates a new one.
     */
    public PatrolDefinition emptyPatrolDef() {
        return new PatrolDefinition();
    }

    /**
     * Saves and then reloads the definitions.
     */
    public Observable<PatrolDefinition> save(PatrolDefinition patrolDefinition) {
        // The reload starts only when the caller subscribes and the save succeeds, and the
        // returned Observable does not wait for it.
        return NetworkServices.getInstance().getRegionsAPI().savePatrolDefinition(patrolDefinition)
                .doOnNext(saved -> requestPatrolDefinitions());
    }
}
