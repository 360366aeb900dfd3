package com.elrotec.plesk.mobile.gui.domain;

import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSite;

/**
 * Implemented by the parent fragment or activity hosting DomainsFragment; the parent fragment is
 * checked first.
 */
public interface OnDomainItemClick {
    /**
     * Handle click on domain item list
     * @param domainItemType is type of item where was click
     * @param account Account for which domain item was clicked
     * @param webSite domain for which domain item was clicked
     * @return true - if the click was handled and the list needs no further navigation from point of click
     */
    boolean onDomainItemClick(DomainItemType domainItemType, Account account, WebSite webSite);
}
