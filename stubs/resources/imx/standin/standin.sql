-- The stand-in's own part of the back-office database: its sequences and tables, and the PL/SQL
-- packages that the library calls, as Java functions of imx.standin.

CREATE SEQUENCE newref_seq;

CREATE SCHEMA newref;
CREATE ALIAS newref.f_get_new_reference FOR "imx.standin.Newref.f_get_new_reference";
CREATE SEQUENCE di_req_seq;

-- Calls of the routines whose work lies outside the stand-in.
CREATE TABLE standin_calls (
    name VARCHAR2(50),
    args VARCHAR2(500),
    dtcall_dt DATE
);

-- The last recipient handed out by each recipient cycle.
CREATE TABLE standin_cycle (
    cycle VARCHAR2(50),
    alert VARCHAR2(50),
    last_no NUMBER
);

CREATE SCHEMA ftr_int;
CREATE ALIAS ftr_int.alert_nonse_create FOR "imx.standin.FtrInt.alert_nonse_create";
CREATE ALIAS ftr_int.alert_nose_is_active FOR "imx.standin.FtrInt.alert_nose_is_active";
CREATE ALIAS ftr_int.alert_nonse_remove FOR "imx.standin.FtrInt.alert_nonse_remove";
CREATE ALIAS ftr_int.getCyclicRecipient FOR "imx.standin.FtrInt.getCyclicRecipient";
CREATE ALIAS ftr_int.getProperAlertRecipient FOR "imx.standin.FtrInt.getProperAlertRecipient";
CREATE ALIAS ftr_int.alert_nonse_decide_recipient FOR "imx.standin.FtrInt.alert_nonse_decide_recipient";
CREATE ALIAS ftr_int.elemfi_get_refext FOR "imx.standin.FtrInt.elemfi_get_refext";
CREATE ALIAS ftr_int.invoice_get_open_amount FOR "imx.standin.FtrInt.invoice_get_open_amount";
CREATE ALIAS ftr_int.archive_decompt FOR "imx.standin.FtrInt.archive_decompt";
CREATE ALIAS ftr_int.get_default_decompte FOR "imx.standin.FtrInt.get_default_decompte";
CREATE ALIAS ftr_int.find_ancrefdoss FOR "imx.standin.FtrInt.find_ancrefdoss";
CREATE ALIAS ftr_int.find_decompt_by_currency FOR "imx.standin.FtrInt.find_decompt_by_currency";
CREATE ALIAS ftr_int.find_compte_in_decompte FOR "imx.standin.FtrInt.find_compte_in_decompte";
CREATE ALIAS ftr_int.find_compte_in_contrat FOR "imx.standin.FtrInt.find_compte_in_contrat";
CREATE ALIAS ftr_int.find_first_compte_in_ctra FOR "imx.standin.FtrInt.find_first_compte_in_ctra";

CREATE SCHEMA ftr_prog;
CREATE ALIAS ftr_prog.CreateCOMPTE FOR "imx.standin.FtrProg.CreateCOMPTE";
CREATE ALIAS ftr_prog.dispute FOR "imx.standin.FtrProg.dispute";
CREATE ALIAS ftr_prog.fullDisputeProcessing FOR "imx.standin.FtrProg.fullDisputeProcessing";
CREATE ALIAS ftr_prog.retrocederFI FOR "imx.standin.FtrProg.retrocederFI";

CREATE SCHEMA service_bus;
CREATE ALIAS service_bus.CreateCOMPTE FOR "imx.standin.FtrProg.CreateCOMPTE";
CREATE ALIAS service_bus.fullDisputeProcessing FOR "imx.standin.FtrProg.fullDisputeProcessing";

CREATE SCHEMA debcom;
CREATE ALIAS debcom.attachDebtorID FOR "imx.standin.DebCom.attachDebtorID";
CREATE ALIAS debcom.requestDebtorSearch FOR "imx.standin.DebCom.requestDebtorSearch";
CREATE ALIAS debcom.runDebtorComProc FOR "imx.standin.DebCom.runDebtorComProc";
CREATE ALIAS debcom.debComProcComplete FOR "imx.standin.DebCom.debComProcComplete";
CREATE ALIAS debcom.updateFromProviderData FOR "imx.standin.DebCom.updateFromProviderData";

CREATE SCHEMA iban;
CREATE ALIAS iban.isIBAN FOR "imx.standin.Iban.isIBAN";
CREATE ALIAS iban.toIBAN FOR "imx.standin.Iban.toIBAN";
CREATE ALIAS iban.parseIBAN FOR "imx.standin.Iban.parseIBAN";

CREATE SCHEMA ftr_match;
CREATE ALIAS ftr_match.PartieLettreDette FOR "imx.standin.FtrMatch.PartieLettreDette";

CREATE SCHEMA ftr_util;
CREATE ALIAS ftr_util.refindivDBbyCL FOR "imx.standin.FtrUtil.refindivDBbyCL";

CREATE SCHEMA ftr_ctx;
CREATE ALIAS ftr_ctx.isCompteInCTX FOR "imx.standin.FtrCtx.isCompteInCTX";
