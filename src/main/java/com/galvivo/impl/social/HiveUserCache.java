/*
 * Keeps signed-in social profiles in memory so they can be found by uid or by vid. One map holds
 * profiles keyed by uid, and a second maps each vid to a uid, so a lookup by vid always passes
 * through the uid map. Adding and removing keep both maps in step through the profile's own uid
 * and vid.
 */
package com.galvivo.impl.social;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.galvivo.SocialHive;

import java.util.List;
import java.util.Map;

public class HiveUserCache {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HiveUserCache _instance = null;

    private Map<String, SocialHive.ProfileHive> uidToProfile;

    private Map<String, String> vidToUid;


    private HiveUserCache() {
        uidToProfile = new ArrayMap<>();
        vidToUid = new ArrayMap<>();
    }

    public static HiveUserCache getInstance() {
        if (_instance == null) {
            synchronized (HiveUserCache.class) {
                if (_instance == null) {
                    _instance = new HiveUserCache();
                }
            }
        }

        return _instance;
    }


    /**
     * Returns a new array copied from the current values, so later changes to the cache do not
     * affect it.
     */
    public  SocialHive.ProfileHive[] getAllUsers() {
        return uidToProfile.values().toArray(new SocialHive.ProfileHive[0]);
    }


    /**
     * A profile with an empty uid is not stored by uid; if it has a vid, that vid still maps to
     * the empty uid and getProfileByVID returns null for it. A repeated uid replaces the earlier
     * profile.
     */
    public void addProfile(SocialHive.ProfileHive aProfile) {

        if (aProfile == null)
            return;

        if (!TextUtils.isEmpty(aProfile.uid))
            uidToProfile.put(aProfile.uid, aProfile);

        if (!TextUtils.isEmpty(aProfile.vid))
            vidToUid.put(aProfile.vid, aProfile.uid);
    }


    public void addProfiles(List<SocialHive.ProfileHive> aProfileList) {
        for (SocialHive.ProfileHive profile : aProfileList)
            addProfile(profile);
    }


    public void addProfiles(SocialHive.ProfileHive[] aProfileArray) {

        for (SocialHive.ProfileHive profile : aProfileArray)
            addProfile(profile);
    }



    /**
     * The vid entry is removed using the vid of the cached profile, so an unknown uid changes
     * nothing.
     */
    public void removeProfileByUID(String aUID) {

        SocialHive.ProfileHive profile = uidToProfile.get(aUID);
        if (profile != null) {

            uidToProfile.remove(aUID);

            if (!TextUtils.isEmpty(profile.vid))
                vidToUid.remove(profile.vid);
        }
    }



    /**
     * Returns null when the vid is unknown or its uid has no stored profile.
     */
    public SocialHive.ProfileHive getProfileByVID (String aVID) {

        String uid = vidToUid.get(aVID);

        SocialHive.ProfileHive profile;
        if (uid != null)
            profile = uidToProfile.get(uid);
        else
            profile = null;

        return profile;
    }



    public SocialHive.ProfileHive getProfileByUID(String aUID) {

        return uidToProfile.get(aUID);
    }



}
