/*
 * Holds the logged-in user's site and the list of past visitors in one shared instance. refreshAll
 * reads the stored user and loads its site on the io scheduler, and setSiteData stores the result
 * and fires siteUpdated. updateVisits rebuilds the visitor list from visits the caller has loaded,
 * and the remaining methods pass straight through to the API.
 */
package com.pelvovik.core.android.service;

import com.pelvovik.core.android.helper.Debuggable;
import com.pelvovik.core.android.model.entity.Pass;
import com.pelvovik.core.android.model.entity.Site;
import com.pelvovik.core.android.model.entity.User;
import com.pelvovik.core.android.model.entity.Visit;
import com.pelvovik.core.android.model.entity.Visitor;
import com.pelvovik.core.android.model.network.RegionsAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import kotlin.Unit;

/**
 * The user's site with its visitor policy, the visitors seen in loaded visits, and the visit
 * calls of the API.
 */
public class VisitorManager implements Debuggable {
    public static final VisitorManager instance = new VisitorManager();

    public static VisitorManager getInstance() {
        return instance;
    }

    private VisitorManager() {
        // Called once, when the shared instance is made.
        debugSubscribe();
    }

    /**
     * Empty until the site is loaded.
     */
    private Site siteData = new Site();
    private List<Visitor> visitors = Collections.emptyList();

    public final PublishSubject<Unit> siteUpdated = PublishSubject.create();

    private RegionsAPI api() {
        return NetworkServices.getInstance().getRegionsAPI();
    }

    public Site getSiteData() {
        return siteData;
    }

    public Site getSite() {
        // A missing id is the sign of no site: getSite then gives null, while getSiteData always
        // gives an object.
        return siteData.getId() == null ? null : siteData;
    }

    public String getSiteId() {
        return siteData.getId();
    }

    public Site.VisitorPolicy getVisitorPolicies() {
        Site.VisitorPolicy policy = siteData.getVisitorPolicy();
        // Never null: a site without a policy gives a fresh default, and changes to that default
        // are not kept.
        return policy == null ? new Site.VisitorPolicy() : policy;
    }

    /**
     * Reloads the logged-in user's site; a user without a site leaves it empty.
     */
    public void refreshAll() {
        User user = PersistenceServices.getInstance().getUser();
        String siteId = user == null ? null : user.getSiteId();
        // An empty id counts as none, so the site is reset and listeners are told, which lets them
        // see the cleared site.
        if (siteId == null || siteId.isEmpty()) {
            setSiteData(new Site());
            return;
        }
        // A failed fetch is only passed to log and keeps the previous site.
        api().getSite(siteId).subscribeOn(Schedulers.io()).subscribe(this::setSiteData, error -> log(error.toString()));
    }

    private void setSiteData(Site site) {
        siteData = site;
        siteUpdated.onNext(Unit.INSTANCE);
    }

    /**
     * Previous visitors: one per name and company, the latest visit's details first.
     */
    public List<Visitor> getVisitors() {
        return visitors;
    }

    public void updateVisits(List<Visit> visits) {
        Map<String, Visitor> byName = new LinkedHashMap<>();
        for (Visit visit : visits) {
            Visitor visitor = visit.getVisitor();
            // The key is the display name and the company joined with "|", and a visitor without a
            // company keys as "name|null"; putIfAbsent keeps the first visit seen, in input order.
            if (visitor != null) byName.putIfAbsent(visitor.getDisplayName() + "|" + visitor.getCompany(), visitor);
        }
        // Replaces the list whole, so visitors from earlier calls who are missing from these
        // visits are dropped.
        visitors = new ArrayList<>(byName.values());
    }

    public Observable<User> getUser(String id) {
        return api().getUser(id);
    }

    public Observable<Pass> getPass(String id) {
        return api().getPass(id);
    }

    public Observable<Visit> visitorSignIn(Visit visit) {
        return api().signInVisit(visit);
    }

    public Observable<Visit> visitorSignOut(String visitId, Visit visit) {
        return api().signOutVisit(visitId, visit);
    }

    @Override
    public Object debugProcess(List<String> s, int n) {
        // Returns the current site, whatever arguments are given.
        return siteData;
    }
}
