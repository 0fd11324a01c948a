package imx.bo;

import imx.bo.stat.IdFactory;
import imx.util.jdbc;
import imx.util.num;
import imx.util.prm;
import imx.util.str;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Elemfi extends GeneralBusinessObject
{
    private static Logger logger = Logger.getLogger(Elemfi.class);
    
    
    /**
     * Field names handed to the base class. createNew refuses to insert unless isAllMandatorySet
     * reports true. Both sets are static and shared by every instance.
     */
    private static Set mands = new HashSet();
    private static Set valids = new HashSet();
    static
    {
        mands.add("refelem");
        mands.add("type");
        mands.add("devise_mvt");
        mands.add("montant_mvt");
        
        valids.add("refelem");
        valids.add("type");
        valids.add("refext");
        valids.add("refdoss");
        valids.add("refpiece2");
        valids.add("actif");
        valids.add("devise");
        valids.add("montant");
        valids.add("devise_dos");
        valids.add("montant_dos");
        valids.add("devise_mvt");
        valids.add("montant_mvt");
        valids.add("ancref");
        valids.add("ancrefdoss");
        valids.add("interface");
        valids.add("createur");
        valids.add("dtannul_dt");
        valids.add("dt_emis_dt");
        valids.add("dtjour_dt");
        valids.add("dttraite_dt");
        valids.add("dt_creation_dt");
        valids.add("dtdebut_dt");
        valids.add("libelle");
        valids.add("refencaiss");
        valids.add("flag_ctx");
    }
    
    public static final String TYPE_FACTURE = "FACTURE";
    public static final String TYPE_CREDIT_NOTE = "NOTE DE CREDIT";
    public static final String TYPE_DEBIT_NOTE = "NOTE DE DEBIT";
    public static final String TYPE_AVOIR_DEBIT_NOTE = "AVOIR SUR NOTE DE DEBIT";
    public static final String TYPE_ACCOMPTE_NC = "ACOMPTE NC";
    public static final String TYPE_NFCN = "NON FACTORED CREDIT NOTE";
    public static final String TYPE_NFCN_FCI = "NON FACTORED CREDIT NOTE FCI";
    public static final String TYPE_ANNUL_REGLEMENT = "ANNUL.REGLEMENT CMPT EXP";
    
    public static final String REFEXT_CLIENT_REF = "CLIENT_REF";
    
    public Elemfi()
    {
        this(new HashMap());
    }
    
    public Elemfi(final Map props)
    {
    	super(mands, valids);
    	
        setProperties(props);
    }
    
    /**
     * IRRELEVANT skips the outstanding test in findPortfolioFiByClientReferenceInContract, so
     * matched_amt is not needed then.
     */
    public static enum FiMatchStatus { MATCHED, OUTSTANDING, IRRELEVANT };
    
    /**
     * Determines the outstanding nature of an 'fi'.
     * This compares the absolute value of the 'montant_dos'
     * field against the matched amount (aka the matched_amt).
     *
     */
    public boolean isOutstanding() throws SQLException
    {
        Double totalAmount;
        Double matchedAmount;
        
        // A missing value (parseDouble throws on null) or non-numeric text is rethrown as
        // SQLException, so callers see one checked type. matched_amt is a column selected by
        // listFiByClientReference.
        try
        {
            totalAmount = Double.parseDouble(getProperty("montant_dos")); 
            matchedAmount = Double.parseDouble(getProperty("matched_amt")); 
        }
        catch (Throwable e)
        {
            throw new SQLException("Got [" + e.getMessage() + "] while converting montant_dos and matched_amt to Double");
        }
        
        // The absolute value lets negative totals compare by size. With montant_dos -150 and
        // matched_amt 100, the comparison is 150 against 100.
        return num.amountCompare(Math.abs(totalAmount.doubleValue()), matchedAmount) > 0;
    }
    
    private static final String FLAG_CTX = "O";
    private static final String FLAG_PRECTX_NOT_INDEMNIFIED = "P";  // pre CTX info - not indemnified
    private static final String FLAG_PRECTX_INDEMNIFIED = "C";      // pre CTX info - indemnified
    
    /**
     * Determines whether this FI is in CTX.
     */
    public boolean isInCTX()
    {
        // Each check tests one distinct flag_ctx value ("O", "C" or "P"), so at most one of the
        // three reports true.
        return prm.equals(getProperty("flag_ctx"), FLAG_CTX);
    }
    
    /**
     * Reports whether the 'IN CTX' flag was explicitely set on Indemnified.
     */
    public boolean isInPreCTXIndemnified()
    {
    	return prm.equals(getProperty("flag_ctx"), FLAG_PRECTX_INDEMNIFIED);
    }

    /**
     * Reports whether the 'IN CTX' flag was explicitely set on Not Indemnified.
     */
    public boolean isInPreCTXNotIndemnified()
    {
    	return prm.equals(getProperty("flag_ctx"), FLAG_PRECTX_NOT_INDEMNIFIED);
    }

    
    /**
     * Looks up an Elemfi by reference 
     * (being the unique identifier).
     *
     * Note that only 1 element should be found
     * (otherwise it's the too-many-rows-exception).
     *
     * @return the found elemfi or <code>null</code> if none found.
     * @throws SQLException
     */
    public static Elemfi findByRef(final String refelemfi) throws SQLException
    {
        Elemfi result = new Elemfi();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        // The "WHERE 1 = 1" lets every condition be appended starting with AND.
        final String sql = new StringBuffer()
              .append("SELECT ").append(result.prepareSelects())
              .append("  FROM g_elemfi")
              .append(" WHERE 1 = 1")
              .append("   AND refelem = ?")
              .toString();
        
        
        try
        {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refelemfi);
            rs = pstmt.executeQuery();
            if(rs.next())
            {
                result.loadByResultSet(rs);
                // A second row for the same refelem means the reference is not unique, and the
                // lookup fails rather than picking one.
                if(rs.next())
                    throw new TooManyRowsException("for lookup in g_elemfi by " + refelemfi);
            }
            else
            {
                // Null, not an empty object, signals that no row matched.
                result = null;
            }
        }
        catch (SQLException e)
        {
            logger.error("--oo Failed to lookup elemfi got: " + e.getMessage());
            throw e;
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        
        if(null == result)
            logger.info("--oo Elemfi with refelemfi " + refelemfi + " not found.");
        else 
            logger.info("--oo Elemfi with refelemfi " + refelemfi + " found.");
        
        return result;
    }
    
    /**
     * Looks up an Elemfi by reference 
     * (being the unique identifier) 
     * and a type.
     *
     * Note that only 1 element should be found
     * (otherwise it's the too-many-rows-exception).
     *
     * @return the found elemfi or <code>null</code> if none found.
     * @throws SQLException
     */
    public static Elemfi findByRef(final String refelemfi, final String type) throws SQLException
    {
        Elemfi result = new Elemfi();
        
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        final String sql = new StringBuffer()
              .append("SELECT ").append(result.prepareSelects())
              .append("  FROM g_elemfi")
              .append(" WHERE 1 = 1")
              .append("   AND refelem = ?")
              .append("   AND type = ?")
              .toString();
        
        
        try
        {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refelemfi);
            pstmt.setString(2, type);
            rs = pstmt.executeQuery();
            if(rs.next())
            {
                result.loadByResultSet(rs);
                if(rs.next())
                    throw new TooManyRowsException("for lookup in g_elemfi by " + refelemfi + " type " + type);
            }
            else
            {
                result = null;
            }
        }
        catch (SQLException e)
        {
            logger.error("--oo Failed to lookup elemfi[" + type + "] got: " + e.getMessage());
            throw e;
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        
        if(null == result)
            logger.info("--oo Elemfi[" + type + "] with refelemfi " + refelemfi + " not found.");
        else 
            logger.info("--oo Elemfi[" + type + "] with refelemfi " + refelemfi + " found.");
        
        return result;
    }
    
    /**
     * Looks up the refext of an FI in the backoffice.
     */
    public static String getRefext(final String refelemfi, final String type) throws SQLException
    {
        CallableStatement cstmt = null;
        final String sql = "{ ? = call ftr_int.elemfi_get_refext(?, ?, ?) }";

        logger.info("Trying to resolve refext of 'fi' of type  " + type + " and reference " + refelemfi);
        
        String result = null;
        try 
        {
            
            logger.debug(str.substituteSQLBindings(sql, new Object[] {":res",  refelemfi, type, "Y"}));
            
            cstmt = transaction().prepareCall(sql);
            cstmt.registerOutParameter(1, Types.VARCHAR);
            cstmt.setString(2, refelemfi);
            cstmt.setString(3, type);
            cstmt.setString(4, "Y");
            cstmt.execute();
            
            result = cstmt.getString(1);
        }
        finally
        {
            jdbc.close(cstmt);
        }
        
        logger.info("Found refext of 'fi' of type " + type + " and reference " + refelemfi + " -> " + result);
        
        return result;
    }
    
    /**
     * Finds the corresponding financial element, 
     * based on client external reference (who set the reference to the FI).
     * 
     * The client is identified by its refindividu.
     * 
     * Since the client external reference to a financial element 
     * is defined at class 'fi' level, it must looked up on all their
     * folders. 
     * In the end, only 1 result should match, otherwise 
     * it's a 'too-many-rows' exception.
     */
    public static String findByClientReference(final String clientRefindividu, final String refext) throws SQLException
    {
        String refelemfi = null;

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Only non-cancelled FI in COMPTE folders qualify. The client party type is 'TC' for
        // 'COMPTE IMP' folders and 'CL' for the others.
        final StringBuilder sql = new StringBuilder()
              .append("SELECT fi.refelem, fi.refext, fi.dt_emis_dt, cmpt.refdoss, cmpt.reflot")
              .append("  FROM g_elemfi fi, g_dossier cmpt, t_intervenants cl")
              .append(" WHERE fi.refdoss = cmpt.refdoss")
              .append("   AND fi.dtannul_dt IS NULL")
              .append("   AND cmpt.refdoss = cl.refdoss")
              .append("   AND cmpt.categdoss LIKE 'COMPTE%'")
              .append("   AND cl.reftype = DECODE(cmpt.categdoss, 'COMPTE IMP', 'TC', 'CL')")
              .append("   AND cl.refindividu = ?")
              .append("   AND fi.refext = ?") 
              ;
        
        
        try
        {
            logger.info("Going to look for invoice with client reference -> " + refext + " in all cases of -> " + clientRefindividu);
            logger.debug(str.substituteSQLBindings(sql.toString(), new Object[] {clientRefindividu, refext}));
            
            pstmt = transaction().prepareStatement(sql.toString());
            pstmt.setString(1, clientRefindividu);
            pstmt.setString(2, refext);
            rs = pstmt.executeQuery();
            
            int count = 0;
            
            // refelemfi keeps the last row read, and every row is logged before the count check,
            // so the log lists all candidates when several match. With no rows, null is returned.
            while(rs.next())
            {
                refelemfi = rs.getString(1);
                
                logger.info("\t# found elemfi "
                        + rs.getString(1) + " [" + rs.getString(2) + "] "
                        + "from " + rs.getString(3)
                        + " in compte " + rs.getString(4))
                ;

                count++;
            }

            if(count > 1)
                throw new TooManyRowsException("More than one 'fi' element returned for refext -> " + refext);
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        
        logger.info("Found fi -> " + refelemfi);
        
        return refelemfi;
    }

    /**
     * Creates the new financial element.
     * 
     * NB: if no reference is given, one is allocated
     * via the id server.
     * 
     * @throws SQLException
     */
    public static Elemfi createNew(final Map _details) throws SQLException
    {
        
        Elemfi result = new Elemfi(_details);
        
        // Defaults are filled before the mandatory check, so an allocated refelem counts towards
        // it. type, devise_mvt and montant_mvt have no default and must come from the caller.
        if(prm.isEmpty(result.getProperty("refelem")))
            try
            {
                result.setProperty("refelem", IdFactory.getFinancialElementId());
            }
            catch (Exception e)
            {
                // Only the message of the id-server failure is carried into the SQLException; the
                // original exception is not attached as its cause.
                throw new SQLException("Failed to allocate newref for elemfi via id server: " + e.getMessage());
            }
        
        if(prm.isEmpty(result.getProperty("interface")))
            result.setProperty("interface", "1");
        if(prm.isEmpty(result.getProperty("createur")))
            result.setProperty("createur", runner());
        if(prm.isEmpty(result.getProperty("dt_creation_dt")))
            result.setProperty("dt_creation_dt", "%I%SYSDATE");
        
        
        if(!result.isAllMandatorySet())
            throw new IllegalArgumentException("Not all mandatory fields set");
        
        
        logger.info("Going to insert " + result);
        
        PreparedStatement pstmt = null;
        try
        {
            final String sql = result.prepareInsertSQL("g_elemfi");
            logger.debug("sql =  " + sql);
            pstmt = result.prepareInsertStatement(sql);
            // Any row count other than exactly one, including zero, aborts with an SQLException.
            if (pstmt.executeUpdate() != 1)
                throw new SQLException("More than 1 row inserted!!!");
        }
        catch (SQLException e)
        {
            logger.error("--oo FAILED to create " + result);
            throw e;
        }
        finally
        {
            jdbc.close(pstmt);
        }
        
        logger.info("|BO Created|-> " + result);
        
        return result;
    }
    
    /**
     * Retrocedes an allocated invoice via the core
     * retrocession routine.
     * 
     * Distributed transactions are not supported.
     * 
     * @param  refelem            the refelem of the FACTURE to retrocede.
     * @param  refdossCompte      the reference of the compte that has to 
     *                            retrocede this element.
     * @param  useDistTransaction must be false, otherwise the call is rejected.
     * @return                    always <code>null</code>.
     * @throws SQLException
     */
    public static String retroceed(
    		final String refelem, 
    		final String refdossCompte,
    		final boolean useDistTransaction
    ) throws SQLException
    {
        String result = null;
        
        // A distributed-transaction request is refused before any database work. The method
        // returns null on success as well.
        if(!useDistTransaction)
        {
	        final String sql = "{ call ftr_prog.retrocederFI (?, ?) }";
	        CallableStatement cstmt = null;
	        
	        logger.info("Gonna call the core retrocession routine.");
	        
	        try
	        {
	        	logger.debug(str.substituteSQLBindings(sql, new Object[] {refelem, refdossCompte}));
	        	
	            cstmt = transaction().prepareCall(sql);
	            
	            cstmt.setString(1, refelem);
	            cstmt.setString(2, refdossCompte);
	            
	            cstmt.execute();
	        }
	        finally
	        {
	            jdbc.close(cstmt);
	        }
	        
	        logger.info("Retroceeded successfully.");
        }
        else
        {
        	throw new UnsupportedOperationException("This method invocation is not supported by the service_bus");
        }
        
        return result;
    }

    public static double getInvoiceOpenBalance(final String invoiceRefelem) throws SQLException
    {
        final String sql = "{ ? = call ftr_int.invoice_get_open_amount( ? ) }";

        CallableStatement cstmt = null;
        double balance;
        
        try
        {
            logger.info("Going to get invoice open amount for -> " + invoiceRefelem);
            logger.debug(str.substituteSQLBindings(sql, new Object[] {":result", invoiceRefelem}));
            
            cstmt = transaction().prepareCall(sql);
            cstmt.registerOutParameter(1, Types.DOUBLE);
            cstmt.setString(2, invoiceRefelem);
            cstmt.execute();
            // JDBC getDouble returns 0 for SQL NULL, so a null open amount from the function reads
            // as 0 here.
            balance = cstmt.getDouble(1);
        }
        finally 
        {
            jdbc.close(cstmt);
        }

        logger.info("Determined invoice open amount for -> " + invoiceRefelem + " is -> " + balance);
        
        return balance;
    }
    
    /**
     * Checks for existence of 'fi' element.
     * 
     * NB: only exactly one row for refelem+type
     *     counts as existing.
     */
    public static boolean exists(final String refelem, final String type) throws SQLException
    {
        boolean result = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        final String sql = "SELECT 1 FROM g_elemfi WHERE refelem = ? AND type = ?";
        try
        {
            pstmt = transaction().prepareStatement(sql);
            pstmt.setString(1, refelem);
            pstmt.setString(2, type);
            rs = pstmt.executeQuery();
            
            // Exactly one row yields true. Zero rows, or a second row for the same refelem and
            // type, yields false.
            if(rs.next())
                result = !rs.next();
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        
        return result;
    }
    
    /**
     * Because when reversing an invoice we don't 
     * know which one is it exactly in the list of the 
     * portfolio(which would be the case when processing 
     * a cession from a bordereau), 
     * this is used to get a listing of the biggest 
     * possible list of invoices in the case 
     * (only non-cancelled, so we spar some potential 
     * time scanning as well, since the 
     * corresponding settlement will also have an 
     * annulment trail)
     * 
     * @param refdossContrat the contract to search the invoice in.
     * @param refext         the client reference for the invoice. 
     * 
     * This calls into the {@link Elemfi#listFiByClientReference(String, String, boolean)} call
     * with activeOnly = true. If you have to bring everything, 
     * please use that call.
     * 
     * @see Elemfi#listFiByClientReference(String, String, boolean)
     * 
     */
    public static List<Elemfi> listFiByClientReference(final String refdossContrat, final String refext) throws SQLException
    {
        return listFiByClientReference(refdossContrat, refext, true);
    }
    
    /**
     * @see #listFiByClientReference(String, String)
     */
    public static List<Elemfi> listFiByClientReference(
        final String refdossContrat, 
        final String refext,
        final boolean activeOnly
    ) 
    throws SQLException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Elemfi> result = new ArrayList<Elemfi>();
        
        // An empty refext returns null, whereas a search with no hits returns an empty list, so
        // callers must handle both.
        if(prm.isEmpty(refext))
        {
            logger.info("The passed external 'fi' reference was null - can't search.");
            return null;
        }


        // Column aliases equal the property names so loadByResultSet fills them. Dates come back
        // as yyyy-mm-dd text, and matched_amt is computed by ftr_match.PartieLettreDette for
        // isOutstanding. The joins run from the contract (dcmp.reflot) through its compte folders
        // to non-cancelled FI tied to a FACTURE piece. Leading zeros are stripped on both sides,
        // and the stored refext must end with the given reference or contain it followed by '#'.
        // For "00123", stored "0123", "A123", "99123" and "123#1" all qualify.
        final StringBuilder tmp = new StringBuilder()
              .append("SELECT fi.refelem                                                        ")
              .append("     , fi.refext                                                         ")
              .append("     , TO_CHAR(fi.dt_emis_dt, 'yyyy-mm-dd')                 dt_emis_dt   ")
              .append("     , fi.refdoss                                                        ")
              .append("     , cmpt.reflot                                          refdoss_dcmpt")
              .append("     , fi.type                                                           ")
              .append("     , fi.montant_dos                                                    ")
              .append("     , ftr_match.PartieLettreDette (fi.refelem, 'fi', NULL) matched_amt  ")
              .append("     , fi.montant_mvt                                                    ")
              .append("     , fi.refpiece2                                                      ")
              .append("     , fi.actif                                                          ")
              .append("     , fi.devise                                                         ")
              .append("     , fi.montant                                                        ")
              .append("     , fi.devise_dos                                                     ")
              .append("     , fi.devise_mvt                                                     ")
              .append("     , fi.ancref                                                         ")
              .append("     , fi.ancrefdoss                                                     ")
              .append("     , fi.interface                                                      ")
              .append("     , fi.createur                                                       ")
              .append("     , TO_CHAR(fi.dtannul_dt, 'yyyy-mm-dd')                dtannul_dt    ")
              .append("     , TO_CHAR(fi.dtjour_dt, 'yyyy-mm-dd')                 dtjour_dt     ")
              .append("     , TO_CHAR(fi.dttraite_dt, 'yyyy-mm-dd')               dttraite_dt   ")
              .append("     , TO_CHAR(fi.dt_creation_dt, 'yyyy-mm-dd')            dt_creation_dt")
              .append("     , TO_CHAR(fi.dtdebut_dt, 'yyyy-mm-dd')                dtdebut_dt    ")
              .append("     , fi.libelle                                                        ")
              .append("     , fi.refencaiss                                                     ")
              .append("     , fi.flag_ctx                                                       ")
              .append("  FROM g_elemfi fi, g_piece fac, g_dossier cmpt, g_dossier dcmp")
              .append(" WHERE 1 = 1")
              .append("   AND dcmp.reflot = ?")
              .append("   AND dcmp.refdoss = cmpt.reflot")
              .append("   AND cmpt.categdoss LIKE 'COMPTE%'")
              .append("   AND cmpt.refdoss = fi.refdoss")
              .append("   AND fi.dtannul_dt IS NULL")
              .append("   AND fac.refpiece = fi.refpiece2")
              .append("   AND fac.typpiece = 'FACTURE'")
              .append("   AND fac.st09 IN ('NGPC', 'GPC', 'NFIN', 'FIN', 'W')")
              .append("   AND ( LTRIM(fi.refext, '0') LIKE '%'||LTRIM(?, '0') OR LTRIM(fi.refext, '0') LIKE '%'||LTRIM(?, '0')||'#%' )")
              ;
        // activeOnly adds actif = 'O'. The two-argument overload always passes true.
        if(activeOnly)
        {
        	tmp.append("   AND fi.actif = 'O'");
        }
        final String sql = tmp.toString();
        
                
        logger.info("Going to load relevant invoice in contract " + refdossContrat + " matching -> " + refext);
        logger.debug(str.substituteSQLBindings(sql, new Object[] {
              refdossContrat, refext, refext
        }));
        
        try
        {
            pstmt = transaction().prepareStatement(sql);
            // refext is bound twice, once for each LIKE branch, and the debug line mirrors the
            // same three bindings.
            pstmt.setString(1, refdossContrat);
            pstmt.setString(2, refext);
            pstmt.setString(3, refext);
            
            rs = pstmt.executeQuery();
            while(rs.next())
            {
                Elemfi fi = new Elemfi();
                fi.loadByResultSet(rs);
                result.add(fi);
                
                logger.info("\t# found elemfi " + fi);
            }
        }
        finally
        {
            jdbc.close(rs);
            jdbc.close(pstmt);
        }
        
        return result;
    }

    /**
     * Resolves a portfolio Elemfi from a list of candidates
     * by its external reference.
     * 
     * The search is performed in 2 steps:
     * 1. try an exact match on the external reference
     *    (plus type, date, amount and matching status when given);
     *    if more than one, use the only one in the given compte
     * 2. if none found, try a loose match ignoring the external reference;
     *    if more than one, use the only one in the given compte
     * 
     * The matchStatus is to indicate what the caller wants for MATCHING STATUS
     * of the resolved portfolio element. If not to be determined,
     * this can be set to FiMatchStatus.IRRELEVANT.
     * 
     * @param fiList        the list of 'fi' elements to search in.
     * @param refext        the external reference to find.                      
     * @param fiType        the type of the element to resolve, can be null to consider any. 
     * @param matchStatus   one of {@link Elemfi.FiMatchStatus}. 
     * @param docDate       the date of the invoice, can be empty to consider any.
     * @param amount        the amount of the invoice, can be empty to consider any.
     * @param refdossCompte the compte in which this external reference is to be found.
     * @return              the resolved element or <code>null</code> if none found.
     * @throws SQLException
     */
    public static Elemfi findPortfolioFiByClientReferenceInContract(
          final List<Elemfi> fiList,
          final String refext,
          final String fiType,
          final FiMatchStatus matchStatus,
          final String docDate,
          final Double amount,
          final String refdossCompte
    ) 
    throws SQLException
    {
        if(prm.isEmpty(refext))
        {
            logger.info("The passed external 'fi' reference was null - can't search.");
            return null;
        }
        
        // A null list and an empty list both return null before any matching.
        if(fiList == null || fiList.isEmpty())
        {
            logger.info("The passed list of finacial elements was empty - can't search.");
            return null;
        }
        
        // 1. try exact match
        // 2. if ambiguous, try to find ONLY ONE in the compte
        // 3. if nothing found, try without the external reference
        
        
        int cnt = 0, cntInCase = 0;
        Elemfi foundFi = null, inCaseFi = null;
        
        logger.info("-o Going to look for 'fi' exactly matching the client reference -> " + refext);
        
        for( int i = 0; i < fiList.size(); i++)
        {
            final Elemfi elemfi = fiList.get(i);
    
            // The exact step strips leading zeros on both sides and then demands equality. This is
            // stricter than the suffix LIKE in listFiByClientReference. "00123" equals "0123",
            // while "99123" or "123#2" do not match here, though the query would return both for
            // "123".
            if(str.ltrim(elemfi.getProperty("refext"), '0').equals(str.ltrim(refext, '0')) &&
               (prm.isEmpty(fiType)   || elemfi.getProperty("type").equals(fiType)) &&
               (prm.isEmpty(docDate)  || elemfi.getProperty("dt_emis_dt").equals(docDate)) &&
               (prm.isEmpty(amount)   || Double.parseDouble(elemfi.getProperty("montant_mvt")) == amount.doubleValue()) &&
               (matchStatus == FiMatchStatus.IRRELEVANT || 
                (matchStatus == FiMatchStatus.OUTSTANDING && elemfi.isOutstanding()) ||
                (matchStatus == FiMatchStatus.MATCHED && !elemfi.isOutstanding())
               )
            )
            {
                foundFi = elemfi;
                
                cnt++;
                
                if(elemfi.getProperty("refdoss").equals(refdossCompte))
                {
                    inCaseFi = elemfi;
                    cntInCase++;
                    
                    logger.debug("\t# matched -> " + elemfi.getProperty("refelem"));
                }
            }
        }
        
        // A single exact match is returned even when it lies outside refdossCompte. The compte
        // only breaks ties between several matches, and having none or several in the compte is an
        // error.
        if(cnt == 1)
            logger.info("o- Found fi (exact match - only 1 by ref) -> " + foundFi);
        else if(cnt > 1)
        {
            if(cntInCase == 1)
            {
                foundFi = inCaseFi;
                
                logger.info("o- Found fi (exact match - only 1 in case) -> " + foundFi);
            }
            else
                throw new TooManyRowsException("More than one 'fi' element returned for refext -> " + refext);
        }
        else
        {
            logger.info("-o Going to look for 'fi' loosely matching the client reference -> " + refext);
            
            cnt = cntInCase = 0;
            inCaseFi = foundFi = null;
            for( int i = 0; i < fiList.size(); i++)
            {
                final Elemfi elemfi = fiList.get(i);
                
                // The loose step ignores refext altogether, so any element passing the type, date,
                // amount and status filters counts. A list holding a single such candidate yields
                // that candidate even when its reference differs.
                if( 
                    (prm.isEmpty(fiType)   || elemfi.getProperty("type").equals(fiType)) &&
                    (prm.isEmpty(docDate)  || elemfi.getProperty("dt_emis_dt").equals(docDate)) &&
                    (prm.isEmpty(amount)   || Double.parseDouble(elemfi.getProperty("montant_mvt")) == amount.doubleValue()) &&
                    (matchStatus == FiMatchStatus.IRRELEVANT || 
                     (matchStatus == FiMatchStatus.OUTSTANDING && elemfi.isOutstanding()) ||
                     (matchStatus == FiMatchStatus.MATCHED && !elemfi.isOutstanding())
                    )
                )
                {
                    foundFi = elemfi;
                    
                    cnt++;
                    
                    if(elemfi.getProperty("refdoss").equals(refdossCompte))
                    {
                        inCaseFi = elemfi;
                        cntInCase++;
                        
                        logger.debug("\t# matched -> " + elemfi.getProperty("refelem"));
                    }
                }
            }
            
            // Zero loose matches fall through and return null, and a single one is returned
            // whatever its compte. Several resolve only when exactly one sits in refdossCompte;
            // otherwise TooManyRowsException is thrown.
            if(cnt > 1)
            {
                if(cntInCase == 1)
                {
                    foundFi = inCaseFi;
                }
                else
                    throw new TooManyRowsException("More than one 'fi' element returned for refext -> " + refext);
            }
            
            logger.info("o- Found fi (loose match) -> " + foundFi);
        }
        
        return foundFi;
    }
    
    
    @Override
    public String toString()
    {
        return "Elemfi" + properties();
    }
}
