/*
 * Opens a connection with OracleStandIn.open and installs a RuntimeContext for the main thread. It
 * then creates a debtor Individu and a contract Dossier, binds the debtor to the dossier under
 * role DB and queues a letter for the dossier. Each result is printed, followed by the msg_queue
 * rows read back on the same connection.
 */
import imx.bo.Dossier;
import imx.bo.Individu;
import imx.bo.QueueMessage;
import imx.ctx.RuntimeContext;
import imx.standin.OracleStandIn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The library caller's part: opens the Oracle stand-in, installs the RuntimeContext and runs a few
 * jobs, printing what they return and what reads back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Connection connection = OracleStandIn.open();
        // The context is held in a ThreadLocal, so it is set before the first business call and
        // only this thread sees it; RuntimeContext describes EXAMPLE as the runner name written as
        // creator of rows.
        RuntimeContext.setContext(new RuntimeContext(connection, "EXAMPLE"));

        Map debtor = new HashMap();
        debtor.put("nom", "ACME BVBA");
        debtor.put("ville", "GENT");
        debtor.put("pays", "BE");
        Individu individu = Individu.createNew(debtor);
        // The generated key is read back from the created object and reused for the lookup and as
        // the individu bound under DB.
        String refindividu = individu.getProperty("refindividu");
        System.out.println("created:       " + Individu.findByPK(refindividu));

        Map contract = new HashMap();
        contract.put("categdoss", Dossier.CATEG_CONTRAT);
        contract.put("devise", "EUR");
        String refdoss = Dossier.createNew(contract).getProperty("refdoss");

        Map intervenants = new HashMap();
        intervenants.put("DB", refindividu);
        Dossier.bindIntervenants(intervenants, refdoss);
        System.out.println("dossier:       " + Dossier.findByRef(refdoss));
        System.out.println("intervenants:  " + Dossier.getIntervenants(refdoss));

        System.out.println("queued:        " + QueueMessage.createLetter("RAPPEL1", refdoss));
        ResultSet rs = connection.createStatement().executeQuery("SELECT msgseq, buff, login FROM msg_queue");
        while (rs.next()) {
            System.out.println("msg_queue:     " + rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
        }
        connection.close();
    }
}
