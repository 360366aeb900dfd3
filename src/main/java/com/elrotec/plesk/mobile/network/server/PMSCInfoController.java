/*
 * Batches a server's IP-list and license-ID requests through MultiRequestController. When the
 * batch succeeds, it asks App to send a statistics request for that one server. The observer is
 * registered in the constructor, so it covers every run of this controller, and a failed batch
 * sends nothing.
 */
package com.elrotec.plesk.mobile.network.server;

import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.RequestController;

import java.util.ArrayList;
import java.util.List;

public class PMSCInfoController extends MultiRequestController
{

    RequestController.DataObserver<Void> pmscInfoObserver = new RequestController.DataObserver<Void>()
    {
        @Override
        public boolean onChange(RequestController controller)
        {
            // The list holds only this controller's server.
            List<Server> servers = new ArrayList<Server>(1);
            servers.add(server);
            App.getInstance().sendStatisticRequest(servers);
            return true;
        }

        @Override
        public boolean onFail(RequestController controller)
        {
            return true;
        }
    };

    Server server;

    ServerListIPController listIPController;

    LicenseGetIDController licenseGetIdController;

    public PMSCInfoController(Server server,
            ServerListIPController listIPController,
            LicenseGetIDController licenseGetIdController)
    {
        super(server.card, listIPController, licenseGetIdController);
        this.server = server;
        this.listIPController = listIPController;
        this.licenseGetIdController = licenseGetIdController;

        setDataObserver(pmscInfoObserver);
    }

}
