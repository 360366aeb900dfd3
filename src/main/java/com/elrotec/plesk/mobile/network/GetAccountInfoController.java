/*
 * Refreshes an account by chaining requests: the protocol version, then webspaces, webspace stats,
 * addon domains and domain stats, each started from the previous step's success callback.
 * requestInProgress is set at each step to what the next request() returned. It is cleared when
 * the chain finishes or when any step fails, and the failing step stores its error on the account.
 * An empty webspace list ends the chain early. The account is notified through accountInfoChanged
 * when the chain ends normally and also after the addon domains step.
 */
package com.elrotec.plesk.mobile.network;

import com.elrotec.plesk.mobile.database.Database;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.logic.server.Version;

import java.util.List;

public class GetAccountInfoController {
	
	private Account account;
	
	private GetWebspaceController webspaceController;
	
	private GetAddonDomainsController getAddonDomainsController;
	
	private GetWebspaceStatsController webspaceStatController;
	
	private GetDomainsStatsController domainsStatController;
	
	public ProtocolController protocolController;

	private boolean requestInProgress;
	
	public GetAccountInfoController(Account account) {
		this.requestInProgress = false;
		this.account = account;
		this.protocolController = new ProtocolController(account);
		this.webspaceController = new GetWebspaceController(account);
		this.getAddonDomainsController = new GetAddonDomainsController(account);
		this.webspaceStatController = new GetWebspaceStatsController(account);
		this.domainsStatController = new GetDomainsStatsController(account);
	}
	
	public boolean inProgress() {
		return requestInProgress;
	}
	
	/**
	 * Calls made while requestInProgress is set are ignored, so a second chain is not started on
	 * top of a running one.
	 */
	public void request() {
		if (!requestInProgress) {
			protocolController.setDataObserver(protocolObserver);
			requestInProgress = protocolController.request();
		}
	}
	
	/**
	 * Final step of the chain: both success and failure end it and clear the flag.
	 */
	private RequestController.DataObserver<Void> getDomainsStatObserver = new RequestController.DataObserver<Void>() {
		
		@Override
		public boolean onChange(RequestController<Void> requestController) {
			requestInProgress = false;
			account.accountInfoChanged();
			return false;
		}
		
		@Override
		public boolean onFail(RequestController<Void> requestController) {
			requestInProgress = false;
			processError(requestController.getError());
			return false;
		}
	};
	
	private RequestController.DataObserver<Void> getAddonDomainsObserver = new RequestController.DataObserver<Void>() {
		
		@Override
		public boolean onChange(RequestController<Void> requestController) {
			domainsStatController.setDataObserver(getDomainsStatObserver);
			requestInProgress = domainsStatController.request();
			account.accountInfoChanged();
			
			return false;
		}
		
		@Override
		public boolean onFail(RequestController<Void> requestController) {
			// Error 1015 from a server whose version is below Version.v11_5 is treated as success,
			// so the chain goes on to domain stats; any other failure ends it.
			MyError error = requestController.getError();
			if (error.getCode() == 1015) {
				Version version = account.getPleskVersion();
				if (version != null && version.less(Version.v11_5)) {
					return onChange(requestController);
				}
			}
			requestInProgress = false;
			processError(requestController.getError());
			return false;
		}
	};
	
	private RequestController.DataObserver<Void> getStatObserver = new RequestController.DataObserver<Void>() {
		
		@Override
		public boolean onChange(RequestController<Void> requestController) {
			Database.getInstance().updateWebSpaces(account);
			getAddonDomainsController.setDataObserver(getAddonDomainsObserver);
			requestInProgress = getAddonDomainsController.request();
			
			return false;
		}
		
		@Override
		public boolean onFail(RequestController<Void> requestController) {
			requestInProgress = false;
			processError(requestController.getError());
			return false;
		}
	};
	
	private RequestController.DataObserver<List<WebSpace>> webSpaceObserver = new RequestController.DataObserver<List<WebSpace>>() {
		
		@Override
		public boolean onChange(RequestController<List<WebSpace>> requestController) {
			// Replaces the account's webspaces with the fetched list and saves it. With no
			// webspaces there is nothing to gather stats or sites for, so the chain stops here.
			account.webSpaces = requestController.getData();
			Database.getInstance().updateWebSpaces(account);
			if (!account.webSpaces.isEmpty()) {
				webspaceStatController.setDataObserver(getStatObserver);
				requestInProgress = webspaceStatController.request();
			} else {
				requestInProgress = false;
				account.accountInfoChanged();
			}
			
			return false;
		}
		
		@Override
		public boolean onFail(RequestController<List<WebSpace>> requestController) {
			requestInProgress = false;
			processError(requestController.getError());
			return false;
		}
	};
	
	private RequestController.DataObserver<Version> protocolObserver = new RequestController.DataObserver<Version>() {
		
		@Override
		public boolean onChange(RequestController<Version> requestController) {
			// The version result is not read here; success only starts the webspace request.
			webspaceController.setDataObserver(webSpaceObserver);
			requestInProgress = webspaceController.request();
			return false;
		}
		
		@Override
		public boolean onFail(RequestController<Version> requestController) {
			requestInProgress = false;
			processError(requestController.getError());
			return false;
		}
	};
	
	private void processError(MyError error) {
		account.setError(error);
	}
}
