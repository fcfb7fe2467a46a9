/*
 * Caches the user's tasks and the task types in one shared instance. refreshTasks runs two
 * separate fetches on the io scheduler: tasks for the stored user id, which tasksUpdated then
 * announces, and task types, which are stored without a signal.
 */
package com.pelvovik.core.android.service;

import com.pelvovik.core.android.model.entity.TaskItem;
import com.pelvovik.core.android.model.entity.TaskType;

import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import kotlin.Unit;

/**
 * The logged-in user's tasks and the task types, loaded from the API.
 */
public class TaskManager {
    public static final TaskManager instance = new TaskManager();

    public static TaskManager getInstance() {
        return instance;
    }

    /**
     * Both lists start empty and keep their last good value when a fetch fails.
     */
    private List<TaskItem> tasks = Collections.emptyList();
    private List<TaskType> taskTypes = Collections.emptyList();

    public final PublishSubject<Unit> tasksUpdated = PublishSubject.create();

    public List<TaskItem> getTasks() {
        return tasks;
    }

    public List<TaskType> getTaskTypes() {
        return taskTypes;
    }

    public void refreshTasks() {
        String userId = PersistenceServices.getInstance().getUserId();
        // A null assignee is dropped from the query, which would ask for every user's tasks.
        Observable<List<TaskItem>> userTasks = userId == null ? Observable.just(Collections.emptyList())
                : NetworkServices.getInstance().getRegionsAPI().getTasks(userId);
        // Without a user, the empty list still takes this path, so tasks are cleared and
        // tasksUpdated fires.
        userTasks
                .subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    tasks = list;
                    tasksUpdated.onNext(Unit.INSTANCE);
                }, error -> {});
        // Task types are fetched even without a user, and no listener is told when they change.
        NetworkServices.getInstance().getRegionsAPI().getTaskTypes()
                .subscribeOn(Schedulers.io())
                .subscribe(list -> taskTypes = list, error -> {});
    }
}
