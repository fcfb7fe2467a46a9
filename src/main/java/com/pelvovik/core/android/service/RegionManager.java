/*
 * Caches the logged-in user's security company and its sites in one shared instance. refresh reads
 * the stored user and starts two independent fetches on the io scheduler. Only the company fetch
 * signals securityCompanyUpdated, and the lookups by id scan whatever site list has arrived.
 */
package com.pelvovik.core.android.service;

import com.pelvovik.core.android.model.entity.BusinessClient;
import com.pelvovik.core.android.model.entity.SecurityCompany;
import com.pelvovik.core.android.model.entity.Site;
import com.pelvovik.core.android.model.entity.User;

import java.util.Collections;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import kotlin.Unit;

/**
 * The user's security company and its sites, loaded from the API.
 */
public class RegionManager {
    public static final RegionManager instance = new RegionManager();

    public static RegionManager getInstance() {
        return instance;
    }

    private SecurityCompany securityCompany;
    /**
     * Empty until the first sites fetch succeeds; a failed fetch keeps the previous list.
     */
    private List<Site> sites = Collections.emptyList();

    public final PublishSubject<Unit> securityCompanyUpdated = PublishSubject.create();

    public SecurityCompany getSecurityCompany() {
        return securityCompany;
    }

    public List<Site> getSites() {
        return sites;
    }

    public void refresh() {
        User user = PersistenceServices.getInstance().getUser();
        // Without a stored user nothing is fetched, and the cached company and sites stay as they
        // were.
        if (user == null) return;
        NetworkServices.getInstance().getRegionsAPI().getSecurityCompany(user.getSecurityCompanyId())
                .subscribeOn(Schedulers.io())
                .subscribe(company -> {
                    securityCompany = company;
                    securityCompanyUpdated.onNext(Unit.INSTANCE);
                }, error -> {});
        // Sites arrive separately and send no signal, so a listener woken by
        // securityCompanyUpdated may still see the old list.
        NetworkServices.getInstance().getRegionsAPI().getSites(user.getSecurityCompanyId())
                .subscribeOn(Schedulers.io())
                .subscribe(list -> sites = list, error -> {});
    }

    public String siteInfoOrNull(String id) {
        for (Site site : sites) {
            // The first site with a matching id decides, and a null id never matches.
            if (id != null && id.equals(site.getId())) return site.infoOrNull();
        }
        return null;
    }

    /**
     * Business clients come with the sites they own.
     */
    public String businessClientInfoOrNull(String id) {
        for (Site site : sites) {
            BusinessClient client = site.getBusinessClient();
            if (client != null && id != null && id.equals(client.getId())) return client.getName();
        }
        return null;
    }
}
