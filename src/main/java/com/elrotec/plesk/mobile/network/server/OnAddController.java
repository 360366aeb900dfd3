/*
 * Runs the first requests for a newly added server as a chain of observers, each step starting the
 * next only on success. If no XML info is held, it fetches it with the card's login and password
 * and then requests MC info. When check accepts that info, the card is unblocked and setController
 * runs, and its success starts initialRequestController and pmscInfoController. Each request is
 * started between card.unblock() and card.block(), so the card stays blocked between steps until
 * check passes. Every onFail returns false without starting anything, which ends the chain.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.logic.server.InfoAPI;
import com.elrotec.plesk.mobile.logic.server.ServerCard;
import com.elrotec.plesk.mobile.logic.server.ServerInfo;
import com.elrotec.plesk.mobile.network.RequestController;

public class OnAddController
{
    ServerCard card;

    MCInfoController mcinfoController;

    MultiRequestController setController;

    MultiRequestController initialRequestController;

    PMSCInfoController pmscInfoController;

    XmlInfoController xmlInfoController;

    /**
     * Observer for the final batch; it starts nothing on either outcome.
     */
    private RequestController.DataObserver<Void> updateObserver = new RequestController.DataObserver<Void>()
    {
        @Override
        public boolean onChange(RequestController controller)
        {
            return false;
        }

        @Override
        public boolean onFail(RequestController controller)
        {
            return false;
        }
    };

    private RequestController.DataObserver<Void> setObserver = new RequestController.DataObserver<Void>()
    {
        @Override
        public boolean onChange(RequestController controller)
        {
            initialRequestController.setDataObserver(updateObserver);
            initialRequestController.request();

            pmscInfoController.request();
            return false;
        }

        @Override
        public boolean onFail(RequestController controller)
        {
            return false;
        }
    };

    private RequestController.DataObserver<InfoAPI> mcinfoObserver = new RequestController.DataObserver<InfoAPI>()
    {
        @Override
        public boolean onChange(RequestController controller)
        {
            // A false check (no data, or a newer feed version) leaves the card blocked and stops
            // here. When an update is needed, check has already set the card's status.
            if(mcinfoController.check())
            {
                // This unblock has no matching block, so the card stays unblocked for the rest of
                // the chain.
                card.unblock();
                setController.setDataObserver(setObserver);
                setController.request();
            }
            return false;
        }

        @Override
        public boolean onFail(RequestController controller)
        {
            return false;
        }

    };

    private RequestController.DataObserver<ServerInfo> xmlInfoObserver = new RequestController.DataObserver<ServerInfo>()
    {
        @Override
        public boolean onChange(RequestController<ServerInfo> controller)
        {
            // The observer is attached before the request, so the reply reaches mcinfoObserver.
            mcinfoController.setDataObserver(mcinfoObserver);
            card.unblock();
            mcinfoController.request();
            card.block();

            return false;
        }

        @Override
        public boolean onFail(RequestController controller)
        {
            return false;
        }

    };

    public OnAddController(ServerCard card, XmlInfoController xmlInfoController,
            MCInfoController mcinfoController, MultiRequestController setController,
            MultiRequestController initialRequestController,
            PMSCInfoController pmscInfoController)
    {
        this.card = card;
        this.mcinfoController = mcinfoController;
        this.setController = setController;
        this.initialRequestController = initialRequestController;
        this.pmscInfoController = pmscInfoController;
        this.xmlInfoController = xmlInfoController;
    }

    public boolean request()
    {
        boolean result;
        // Held XML info skips straight to the MC info step. The returned value is that of
        // whichever request is started first.
        if(xmlInfoController.getData() == null)
        {
            xmlInfoController.setDataObserver(xmlInfoObserver);
            card.unblock();
            xmlInfoController.setArgs(card.getLogin(), card.getPassword());
            result = xmlInfoController.request();
            card.block();
        }
        else
        {
            mcinfoController.setDataObserver(mcinfoObserver);
            card.unblock();
            result = mcinfoController.request();
            card.block();
        }
        return result;
    }
}
