package com.dradafen.usmart.util;

import com.dradafen.usmart.bean.ShareInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the shares loaded by the share tabs: the ones I made (my shares) and the ones made to me.
 * Filled on OkHttp threads, read on the main thread, so the getters return copies.
 */
public class ShareManager {
    private static ShareManager mThis;
    private final List<ShareInfo> myShares = new ArrayList<ShareInfo>();
    private final List<ShareInfo> tomeShares = new ArrayList<ShareInfo>();

    public static synchronized ShareManager getInstance() {
        if (mThis == null) {
            mThis = new ShareManager();
        }
        return mThis;
    }

    public synchronized List<ShareInfo> getMyShares() {
        return new ArrayList<ShareInfo>(myShares);
    }

    public synchronized void addMyShare(ShareInfo share) {
        myShares.add(share);
    }

    public synchronized void clearMyShares() {
        myShares.clear();
    }

    public synchronized List<ShareInfo> getTomeShare() {
        return new ArrayList<ShareInfo>(tomeShares);
    }

    public synchronized void addTomeShare(ShareInfo share) {
        tomeShares.add(share);
    }

    public synchronized void clearTomeShares() {
        tomeShares.clear();
    }
}
