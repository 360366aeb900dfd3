/*
 * Keeps a server card's IP access rules and access mode in step with the server, sending create,
 * update, delete and mode-change requests while editing the cached rule lists held by the list
 * controller. Adds and deletes change the cached blacklist or whitelist as soon as their request
 * is sent, and their fail observers undo that change; a failed update reloads the whole list
 * instead. Pending create, update and delete controllers are kept in lists so callers can attach
 * or detach observers while those requests are in flight, and each controller drops out of its
 * list on success or failure. Switching to allow mode first makes sure a loopback rule is in the
 * whitelist before the mode change goes out.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.network.RequestController;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AccessRestriction {
    /**
     * Create, update and delete requests still awaiting a response; the set/remove observer
     * methods below reach only the controllers held here.
     */
    private LinkedList<RestrictionCreateController> createControllers = new LinkedList<>();
    private LinkedList<RestrictionUpdateController> updateControllers = new LinkedList<>();
    private LinkedList<RestrictionDeleteController> deleteControllers = new LinkedList<>();
    private ServerCard card;
    public RestrictionChangeModeController changeModeController;
    public RestrictionListController listController;
    /**
     * On a successful mode change, copies the mode held by the change controller into the cached
     * list data, so getAccessMode reflects it without reloading the list.
     */
    private RequestController.DataObserver<Void> changeModeObserver = new RequestController.DataObserver<Void>() {
        @Override
        public boolean onChange(RequestController<Void> controller) {
            listController.getData().mode = changeModeController.getAccessMode();
            return true;
        }

        @Override
        public boolean onFail(RequestController<Void> controller) {
            return true;
        }
    };

    /**
     * Both controllers act on the same card, and the mode observer is attached here, so every mode
     * change sent through changeModeController updates the cached mode.
     */
    public AccessRestriction(ServerCard card) {
        this.card = card;
        changeModeController = new RestrictionChangeModeController(card);
        listController = new RestrictionListController(card);
        changeModeController.setDataObserver(changeModeObserver);
    }

    /**
     * Returns the cached list itself, so add and remove calls on the result edit the cache; the
     * add, delete and loopback paths rely on this. DenyMode maps to the blacklist and AllowMode to
     * the whitelist; any other mode, such as UnknownMode, gets a fresh empty list, and changes
     * made to it are lost.
     */
    public List<AccessRule> getAccessRules(AccessRule.AccessMode mode) {
        AccessRestrictionData list = listController.getData();
        if (mode == AccessRule.AccessMode.DenyMode) {
            return list.blacklist;
        } else if (mode == AccessRule.AccessMode.AllowMode) {
            return list.whitelist;
        }
        return new ArrayList<>();
    }

    /**
     * Matches on the IP address string alone, within the list for the rule's own mode, so the same
     * address in the other mode's list is not returned.
     */
    public List<AccessRule> matchingRules(AccessRule rule) {
        List<AccessRule> accessRules = getAccessRules(rule.mode);
        List<AccessRule> res = new ArrayList<>();
        for(AccessRule accessRule : accessRules) {
            if(accessRule.getIpAddress().equals(rule.getIpAddress())) {
                res.add(accessRule);
            }
        }
        return res;
    }

    public void changeAccessMode(final AccessRule.AccessMode accessMode) {
        if (accessMode == AccessRule.AccessMode.AllowMode) {
            final AccessRule autoRule = new AccessRule("127.0.0.1");
            autoRule.mode = AccessRule.AccessMode.AllowMode;
            if (matchingRules(autoRule).size() == 0) {
                RestrictionCreateController cController = new RestrictionCreateController(card);
                cController.setDataObserver(new RequestController.DataObserver<Integer>() {
                    @Override
                    public boolean onChange(RequestController<Integer> controller) {
                        changeModeController.setArgs(accessMode);
                        changeModeController.request();
                        return false;
                    }

                    @Override
                    public boolean onFail(RequestController<Integer> controller) {
                        getAccessRules(AccessRule.AccessMode.AllowMode).remove(autoRule);
                        return false;
                    }
                });
                cController.setArgs(autoRule);
                cController.request();
                // The loopback rule goes into the cached whitelist right after its request is
                // sent; onFail takes it back out if the server rejects it.
                getAccessRules(AccessRule.AccessMode.AllowMode).add(autoRule);
                return;
            }
        }
        changeModeController.setArgs(accessMode);
        changeModeController.request();
    }

    /**
     * The observer may be null. The rule is appended to its mode's cached list right after the
     * request is sent, and onFail removes it again, so the UI shows the rule while the create is
     * pending.
     */
    public void addAccessRule(final AccessRule rule, RequestController.DataObserver<Integer> observer) {
        RestrictionCreateController controller = new RestrictionCreateController(card);
        if (observer != null) {
            controller.setDataObserver(observer);
        }
        createControllers.add(controller);
        controller.setDataObserver(new RequestController.DataObserver<Integer>() {
            @Override
            public boolean onChange(RequestController<Integer> controller) {
                createControllers.remove(controller);
                return false;
            }

            @Override
            public boolean onFail(RequestController<Integer> controller) {
                createControllers.remove(controller);
                getAccessRules(rule.mode).remove(rule);
                return false;
            }
        });
        controller.setArgs(rule);
        controller.request();
        getAccessRules(rule.mode).add(rule);
    }

    /**
     * Reaches only create requests pending at the time of the call; requests started later by
     * addAccessRule do not get this observer.
     */
    public void setOnAddDataObserver(RequestController.DataObserver<Integer> observer) {
        for (RestrictionCreateController controller : createControllers) {
            controller.setDataObserver(observer);
        }
    }

    public void removeOnAddDataObserver(RequestController.DataObserver<Integer> observer) {
        for (RestrictionCreateController controller : createControllers) {
            controller.removeDataObserver(observer);
        }
    }

    /**
     * Leaves the cache untouched; if the update fails, listController.request() reloads both lists
     * and the mode from the server in place of a local rollback.
     */
    public void updateAccessRule(final AccessRule rule, RequestController.DataObserver<Integer> observer) {
        RestrictionUpdateController controller = new RestrictionUpdateController(card);
        if (observer != null) {
            controller.setDataObserver(observer);
        }
        updateControllers.add(controller);
        controller.setDataObserver(new RequestController.DataObserver<Integer>() {
            @Override
            public boolean onChange(RequestController<Integer> controller) {
                updateControllers.remove(controller);
                return false;
            }

            @Override
            public boolean onFail(RequestController<Integer> controller) {
                updateControllers.remove(controller);
                listController.request();
                return false;
            }
        });
        controller.setArgs(rule);
        controller.request();
    }

    public void setOnUpdateDataObserver(RequestController.DataObserver<Integer> observer) {
        for (RestrictionUpdateController controller : updateControllers) {
            controller.setDataObserver(observer);
        }
    }

    public void removeOnUpdateDataObserver(RequestController.DataObserver<Integer> observer) {
        for (RestrictionUpdateController controller : updateControllers) {
            controller.removeDataObserver(observer);
        }
    }

    /**
     * The rule leaves the cached list as soon as the request is sent; on failure it is appended
     * back, so it comes back at the end of the list, not at its old position.
     */
    public void deleteAccessRule(final AccessRule rule, RequestController.DataObserver<Integer> observer) {
        RestrictionDeleteController controller = new RestrictionDeleteController(card);
        if (observer != null) {
            controller.setDataObserver(observer);
        }
        deleteControllers.add(controller);
        controller.setDataObserver(new RequestController.DataObserver<Integer>() {
            @Override
            public boolean onChange(RequestController<Integer> controller) {
                deleteControllers.remove(controller);
                return false;
            }

            @Override
            public boolean onFail(RequestController<Integer> controller) {
                deleteControllers.remove(controller);
                getAccessRules(rule.mode).add(rule);
                return false;
            }
        });
        controller.setArgs(rule);
        controller.request();
        getAccessRules(rule.mode).remove(rule);
    }

    public void setOnDeleteDataObserver(RequestController.DataObserver<Integer> observer) {
        for(RestrictionDeleteController controller : deleteControllers) {
            controller.setDataObserver(observer);
        }
    }

    public void removeOnDeleteDataObserver(RequestController.DataObserver<Integer> observer) {
        for (RestrictionDeleteController controller : deleteControllers) {
            controller.removeDataObserver(observer);
        }
    }

    public AccessRule.AccessMode getAccessMode() {
        return listController.getData().mode;
    }

    /**
     * Linear search by ruleID in the given mode's list; returns null when nothing matches, which
     * includes every ID for a mode other than Allow or Deny.
     */
    public AccessRule getAccessRuleByID(AccessRule.AccessMode mode, int ID) {
        for (AccessRule accessRule : getAccessRules(mode)) {
            if (accessRule.ruleID == ID) {
                return accessRule;
            }
        }
        return null;
    }

    /**
     * Cached result of the list request: mode stays UnknownMode and both lists stay empty until
     * the list has been loaded or the mode changed.
     */
    public static final class AccessRestrictionData {
        public AccessRule.AccessMode mode = AccessRule.AccessMode.UnknownMode;
        public ArrayList<AccessRule> blacklist = new ArrayList<>();
        public ArrayList<AccessRule> whitelist = new ArrayList<>();
    }
}
