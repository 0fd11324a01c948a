/*
 * Static data-access helpers and a property-map business object for rows of g_dossier, plus the
 * t_intervenants rows that link a dossier to individuals by role. Every query and stored-function
 * call runs on the connection returned by the inherited transaction(). Each method that opens a
 * statement closes it in a finally block, and nothing here commits or rolls back, so the caller
 * owns the transaction. Intervenant maps come in two shapes, key reftype to value refindividu or
 * the reverse, and each bind or resolve method expects one of them. Lookups that expect a single
 * row throw TooManyRowsException when a second row appears.
 */
package imx.bo;

import imx.bo.stat.IdFactory;
import imx.util.jdbc;
import imx.util.prm;
import imx.util.str;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Keeps one dossier's columns as named properties through GeneralBusinessObject. Instances come
 * from createNew, findByRef or the resolveMultiple methods. The other static helpers return keys,
 * flags or maps rather than Dossier objects.
 */
public class Dossier
extends GeneralBusinessObject {

  /**
   * Shared by every instance and passed to the superclass constructor. Both sets hold refdoss and
   * categdoss, added once in the static block below when the class is initialised, before any
   * constructor can run.
   */
  private static Set mands = new HashSet();
  private static Set valids = new HashSet();
  
  /**
   * Values stored in categdoss. Resolvers compare categdoss with LIKE, so a caller may pass one of
   * these or a pattern. For example, 'CONTRAT%' matches CONTRAT, CONTRAT PROSPET, CONTRAT IMP and
   * CONTRAT IMP PROSPET.
   */
  public static final String CATEG_CONTRAT = "CONTRAT";
  public static final String CATEG_CONTRAT_PROSPET = "CONTRAT PROSPET";
  public static final String CATEG_DECOMPTE = "DECOMPTE";
  public static final String CATEG_COMPTE = "COMPTE";
  public static final String CATEG_CONTRAT_IMP = "CONTRAT IMP";
  public static final String CATEG_CONTRAT_IMP_PROSPET = "CONTRAT IMP PROSPET";
  public static final String CATEG_DECOMPTE_IMP = "DECOMPTE IMP";
  public static final String CATEG_COMPTE_IMP = "COMPTE IMP";
  public static final String CATEG_COMPTE_EXP = "COMPTE EXP";
  public static final String CATEG_COFACTOR = "CO_FACTOR";
  public static final String CATEG_PROSPET = "PROSPET";
  
  static {
    mands.add("refdoss");
    mands.add("categdoss");
    valids.add("refdoss");
    valids.add("categdoss");
  }

  /**
   * One logger for the class; every static and instance method writes to it.
   */
  private static Logger logger = 
    Logger.getLogger(Dossier.class);
  
  /**
   * The superclass receives the two shared name sets first, then setProperties loads the caller's
   * map. The rules applied to those names are defined in GeneralBusinessObject.
   */
  public Dossier(Map props) {
    super(mands, valids);
    setProperties(props);
  }

  /**
   * Starts with an empty property map. findByRef and the resolveMultiple methods fill it through
   * loadByResultSet.
   */
  private Dossier() {
    this(new HashMap());
  }
  
  /**
   * Loads the whole g_dossier row for an exact refdoss. Returns null when no row matches and
   * throws TooManyRowsException when a second row follows. A SQLException is logged and rethrown
   * only after the result set and statement have been closed.
   */
  public static Dossier findByRef(String refdoss) throws SQLException {
    Dossier result = new Dossier();
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    // The column list comes from prepareSelects on the still-empty instance, so it lines up with
    // what loadByResultSet reads back. WHERE 1 = 1 only lets every real condition start with AND.
    String sql = new StringBuffer()
      .append("SELECT ").append(result.prepareSelects())
      .append("  FROM g_dossier")
      .append(" WHERE 1 = 1")
      .append("   AND refdoss = ?")
      .toString();
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refdoss);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        result.loadByResultSet(rs);
        // The first row has already been loaded, so a second row aborts the call instead of being
        // silently ignored.
        if (rs.next()) {
          throw new TooManyRowsException("for lookup in g_dossier by " + refdoss);
        }
      } else {
        // Null signals "not found" to the caller, and the check after the finally block uses it to
        // log that case.
        result = null;
      }
    } catch (SQLException e) {
      logger.error("--oo Failed to lookup dossier got: " + e.getMessage());
      throw e;
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    if (null == result) {
      logger.info("--oo Dossier with refdoss " + refdoss +
        " - not found.");
    }
    return result;
  }

  /**
   * Calls the stored function ftr_int.archive_decompt for one refdoss and returns its INTEGER
   * result unchanged. This method does not interpret that result.
   */
  public static int archiveDecompte(String refdossDecompte) throws SQLException {
    int result = 0;
	  CallableStatement cstmt = null;
	  String sql = "{ ? = call ftr_int.archive_decompt(?) }";
    logger.info("Going to archive dossier " + refdossDecompte);
	  
	  try {
      logger.debug(sql);
	    cstmt = transaction().prepareCall(sql);
	    // Placeholder 1 is the function's return value. It must be registered as an OUT parameter
	    // before execute, or getInt(1) has nothing to read.
	    cstmt.registerOutParameter(1, Types.INTEGER);
	    cstmt.setString(2, refdossDecompte);
	    cstmt.execute();
	    result = cstmt.getInt(1);
	    
	  } catch (SQLException e) {
      logger.error("--oo FAILED to archive dossier(DECOMPTE%) " + refdossDecompte);
	  	throw e;
	  } finally {
	  	jdbc.close(cstmt);
	  }
	  
    logger.info("dossier " + refdossDecompte + " -> archived");
	  return result;
  }
  
  /**
   * Inserts one t_intervenants row per map entry, with the key as reftype and the value as
   * refindividu. nom is copied from g_individu, dtcreation_dt is SYSDATE and createur is runner().
   * Example: {"X" -> "42"} inserts reftype X and refindividu 42 under refdoss. An entry whose
   * refindividu has no g_individu row inserts nothing and raises no error, because the INSERT
   * takes its rows from the SELECT.
   */
  public static void bindIntervenants(Map intervenants, String refdoss) 
      throws SQLException {
  
    String sql = new StringBuffer()
      .append("INSERT INTO t_intervenants (reftype, refdoss, nom, refindividu, dtcreation_dt, createur)")
      .append("           SELECT ?, ?, nom, refindividu, SYSDATE, ?")
      .append("             FROM g_individu")
      .append("            WHERE refindividu = ?")
      .toString();
      
      PreparedStatement pstmt = null;
      try {
        logger.info("Going to store intervenants matrix = " + intervenants);
        // Prepared once and re-executed for each entry. All four placeholders are set again on
        // every pass, so no binding carries over from the previous entry.
        pstmt = transaction().prepareStatement(sql);
        Iterator iterator = intervenants.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry indiv = (Map.Entry) iterator.next();
          // The debug line substitutes the same four values, in the same order, that are bound
          // below.
          logger.debug(str.substituteSQLBindings(sql,
            new Object[] {indiv.getKey(), refdoss, runner(), indiv.getValue()}));
          pstmt.setString(1, (String) indiv.getKey());
          pstmt.setString(2, refdoss);
          pstmt.setString(3, runner());
          pstmt.setString(4, (String) indiv.getValue());
          pstmt.executeUpdate();
        }    
      } catch (SQLException e) {
        logger.error("--oo FAILED to bind " + intervenants + " to " + refdoss);
        throw e;
      } finally {
        jdbc.close(pstmt);
      }
      logger.info("Bound intervenants " + intervenants + " to " + refdoss);
  }

  /**
   * Same SQL as bindIntervenants, with the map the other way round: key = refindividu, value =
   * reftype.
   */
  public static void bindIntervenantsReversed(Map intervenants, String refdoss) 
    throws SQLException {
    logger.info("Going to store intervenants matrix = " + intervenants);
    String sql = new StringBuffer()
      .append("INSERT INTO t_intervenants (reftype, refdoss, nom, refindividu, dtcreation_dt, createur)")
      .append("           SELECT ?, ?, nom, refindividu, SYSDATE, ?")
      .append("             FROM g_individu")
      .append("            WHERE refindividu = ?")
      .toString();
      
    PreparedStatement pstmt = null;
    try {

      logger.debug(sql);
      
      pstmt = transaction().prepareStatement(sql);
      Iterator iterator = intervenants.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry indiv = (Map.Entry) iterator.next();
        // The value goes to reftype and the key to refindividu, the mirror of bindIntervenants.
        // This is the map shape that resolveByIntervenants and resolveMultipleByIntervenants match
        // against.
        pstmt.setString(1, (String) indiv.getValue());
        pstmt.setString(2, refdoss);
        pstmt.setString(3, runner());
        pstmt.setString(4, (String) indiv.getKey());
        pstmt.executeUpdate();
      }    
    } catch (SQLException e) {
      logger.error("--oo FAILED to bind " + intervenants + " to " + refdoss);
      throw e;
    } finally {
      jdbc.close(pstmt);
    }
    logger.info("Bound intervenants " + intervenants + " to " + refdoss);
  }

  /**
   * Same as calling the two-argument form with insertAttente false, so no Attente row is created.
   */
  public static Dossier createNew(Map props) throws SQLException {
    return createNew(props, false);
  }

  /**
   * Builds a Dossier from props, fills in missing defaults, inserts it into g_dossier and
   * optionally creates an Attente for it. Returns the object holding every property that was
   * inserted, including a generated refdoss.
   */
  public static Dossier createNew(Map props, boolean insertAttente) throws SQLException {
    Dossier result = new Dossier(props);
    
    logger.info("Going to create dossier with " + props);
    
    // A refdoss supplied by the caller is kept as is. Only a missing one is drawn from IdFactory.
    if (result.getProperty("refdoss") == null) {
      try {
        result.setProperty("refdoss", IdFactory.getDossierId());
      } catch (Exception e) {
        // Any failure of the id server, whatever its exception type, surfaces to callers as a
        // SQLException carrying the original message.
        throw new SQLException("Failed to allocate newref for DOSSIER via id server: " + e.getMessage());
      }
    }
    
    if (result.getProperty("createur") == null) {
      result.setProperty("createur", runner());
    }
    
    // When no dt_dt_dt is given, the literal "%I%SYSDATE" is stored as its property value. How
    // that value reaches the column is decided by the superclass's insert helpers.
    if (result.getProperty("dt_dt_dt") == null) {
      result.setProperty("dt_dt_dt", "%I%SYSDATE");
    }
    
    logger.info("Going to insert new dossier = " + result.toString());

    PreparedStatement pstmt = null;
    try {
      // Both the column list and the bindings come from the properties set so far, so the defaults
      // above must be applied before this line.
      pstmt = result.prepareInsertStatement(result.prepareInsertSQL("g_dossier"));
      // Any update count other than one aborts the call with SQLException before Attente is
      // touched.
      if (pstmt.executeUpdate() != 1) {
        throw new SQLException("More than 1 row inserted!!!");
      }
    } catch (SQLException e) {
      logger.error("--oo FAILED to create " + result);
      throw e;
    } finally {
      jdbc.close(pstmt);
    }
    
    if (insertAttente) {
      // Runs only after a successful insert. It passes the new refdoss and the caller's rangmt
      // property, which is null when props had none.
      Attente.create(result.getProperty("refdoss"), result.getProperty("rangmt"));
    }
    
    logger.info("|BO Created|-> " + result);
    return result;
  }
  
  /**
   * Creates a COMPTE under a DECOMPTE through a stored function and returns the VARCHAR it
   * reports. useDistTransaction chooses between ftr_prog.CreateCOMPTE and
   * service_bus.CreateCOMPTE. Both take the same five inputs, with runner() as the last.
   */
  public static String createCompte(String refdossDecompte,
                                    String refindividuDB,
                                    String refindividuCL,
                                    String currency,
                                    boolean useDistTransaction) throws SQLException { 
    String result = null;
    String sql;
    if (!useDistTransaction) {
      sql = "{ ? = call ftr_prog.CreateCOMPTE (?, ?, ?, ?, ?) }";
    } else {
      sql = "{ ? = call service_bus.CreateCOMPTE (?, ?, ?, ?, ?) }";
    }
    
    CallableStatement cstmt  = null;
    logger.info("Going to create COMPTE in " + refdossDecompte +
      " for currency " + currency + " for DB " + refindividuDB);
    // ":result" stands in the log for the OUT placeholder, so the logged values line up with
    // placeholders 1 to 6.
    logger.debug(str.substituteSQLBindings(sql,
      new Object[] {":result", refdossDecompte, refindividuDB, refindividuCL, currency, runner()}));
    // There is no catch here, so a SQLException propagates unlogged once the statement is closed.
    try {
      cstmt = transaction().prepareCall(sql);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.setString(2, refdossDecompte);
      cstmt.setString(3, refindividuDB);
      cstmt.setString(4, refindividuCL);
      cstmt.setString(5, currency);
      cstmt.setString(6, runner());
      cstmt.execute();
      result = cstmt.getString(1);
    } finally {
      jdbc.close(cstmt);
    }
    logger.info(" => created COMPTE -> " + result);
    return result;
  }
  
  /**
   * Finds the refdoss of a CONTRAT-category dossier from its ancrefdoss. Returns null when nothing
   * matches and throws TooManyRowsException when a tried pattern matches more than one row.
   * inContractNumber must not be null, because matches is called on it directly.
   */
  public static String resolveByContractNumber(String inContractNumber)
  throws SQLException {
    
    String refdoss = null;
    
    String contractNumber = inContractNumber;
    // String.matches needs the whole string to match, so only exactly five digits trigger the
    // prefix search. For example, "12345" qualifies, while "123456" and "A1234" do not.
    boolean tryPrefixes = contractNumber.matches("[0-9]{5}");
    
    // The category filter is a LIKE on 'CONTRAT%', so every category whose name begins with
    // CONTRAT is searched.
    String statement = new StringBuffer()
      .append("SELECT d.refdoss, d.categdoss")
      .append("  FROM g_dossier d")
      .append(" WHERE d.ancrefdoss LIKE ? ")
      .append("   AND d.categdoss LIKE 'CONTRAT%'")
      .toString();
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(statement);
      
      if (tryPrefixes) {
        // First attempt for "12345" is the value "BE12345". It has no wildcard, so LIKE acts as an
        // exact match.
        contractNumber = "BE" + inContractNumber;
        logger.info("5 digits contract number - trying prefixes");
        logger.info("Trying prefix 'BE' -> " + contractNumber);
        pstmt.setString(1, contractNumber);
        rs = pstmt.executeQuery();
        
        if (rs.next()) {
          refdoss = rs.getString(1);
          if (rs.next()) {
            throw new TooManyRowsException("Too many Dossier found for contract number: " 
                                           + contractNumber);
          }
        } else {
          
          // The first result set is closed before the same statement is executed again with a new
          // binding.
          jdbc.close(rs);
          // The fallback "%12345" matches any ancrefdoss ending in 12345. It can therefore hit
          // several dossiers, and the second row check below turns that into TooManyRowsException.
          contractNumber = "%" + inContractNumber;
          logger.info("Not found -> trying " + contractNumber);
          pstmt.setString(1, contractNumber);
          rs = pstmt.executeQuery();
          
          if (rs.next()) {
            refdoss = rs.getString(1);
            if (rs.next()) {
              throw new TooManyRowsException("Too many Dossier found for contract number: " 
                                             + contractNumber);
            }
          }
        }
      } else {
        // Other input is used as the LIKE pattern unchanged, so a caller can pass its own % or _
        // wildcards.
        pstmt.setString(1, inContractNumber);
        rs = pstmt.executeQuery();
        if (rs.next()) {
          refdoss = rs.getString(1);
          if (rs.next()) {
            throw new TooManyRowsException("Too many Dossier found for contract number: " 
                                           + inContractNumber);
          }
        }
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    
    logger.info("From contractNumber '" + inContractNumber + "' Resolved refdoss -> " + refdoss);
    return refdoss;
  }
  
  /**
   * Finds the one dossier of a category that has every given intervenant. The map key is
   * refindividu and the value is reftype. Returns null when none matches and throws
   * TooManyRowsException for more than one. An empty map leaves only the category filter, so that
   * filter alone must select a single dossier.
   */
  public static String resolveByIntervenants(Map intervenants, String categdoss) throws SQLException {
    String refdoss = null;
    StringBuilder from = new StringBuilder(
      "SELECT /*+ leading(d) index(D DOS_CATDOSS) use_nl(d intv1 intv2 intv3) */ " + " d.refdoss, d.categdoss FROM g_dossier d");
        
    StringBuilder where = new StringBuilder(" WHERE d.categdoss LIKE ?");
    
    // Adds one t_intervenants alias per entry, intv1, intv2 and so on. Each alias carries the same
    // three predicates, so it does not matter which entry later binds to which alias. With two
    // entries the SQL joins intv1 and intv2 and has 1 + 2×2 = 5 placeholders.
    int i = 1;
    Iterator iterator = intervenants.keySet().iterator();
    while (iterator.hasNext()) {
      from.append(" ").append(", ")
        .append("t_intervenants intv").append(i);
      
      where.append("  AND intv").append(i).append(".refdoss = d.refdoss")
        .append("  AND intv").append(i).append(".refindividu = ?")
        .append("  AND intv").append(i).append(".reftype = ?");
        
      iterator.next();
      i++;
    }
    String sql = from.append(where).toString();
    logger.info("trying to resolve dossier(" + categdoss + ") intervenants matrix => " + intervenants);
    // getIndSetAsArray yields categdoss followed by key and value pairs, the same order the
    // binding loop below uses.
    logger.debug("sql = " + str.substituteSQLBindings(sql, getIndSetAsArray(categdoss, intervenants.entrySet())));
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, categdoss);
      
      // Placeholder 1 is categdoss. Entry n then fills placeholders 2n and 2n+1, for example 2–3
      // for the first entry and 4–5 for the second.
      i = 2;
      iterator = intervenants.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry indv = (Map.Entry) iterator.next();
        pstmt.setString(i, (String) indv.getKey());
        pstmt.setString(i+1, (String) indv.getValue());
        i = i + 2;
      }
        
      rs = pstmt.executeQuery();
        
      // A second row means the intervenants match several dossiers, which this single-result
      // lookup rejects.
      if (rs.next()) {
        refdoss = rs.getString(1);
        if (rs.next()) {
          throw new TooManyRowsException("Too many rows for : " + intervenants.toString());
        }
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info(" => resolved dossier(" + categdoss + ") -> " + refdoss);
    return refdoss;
  }
  
  public static String resolveByIntervenantsReversed(Map intervenants, String categdoss)
    throws SQLException {
    String refdoss = null;
    StringBuilder from = new StringBuilder(
    "SELECT  /*+ leading(d) index(D DOS_CATDOSS) use_nl(d intv1 intv2 intv3) */" + " d.refdoss, d.categdoss FROM g_dossier d");
        
    StringBuilder where = new StringBuilder(" WHERE d.categdoss LIKE ?");
    
    // Same builder as resolveByIntervenants, except that each alias tests reftype before
    // refindividu. Entries therefore bind key to reftype and value to refindividu, the shape that
    // bindIntervenants writes and getIntervenants returns.
    int i = 1;
    Iterator iterator = intervenants.keySet().iterator();
    while (iterator.hasNext()) {
      from.append(" ").append(", ")
        .append("t_intervenants intv").append(i);
      
      where.append("  AND intv").append(i).append(".refdoss = d.refdoss")
        .append("  AND intv").append(i).append(".reftype = ?")
        .append("  AND intv").append(i).append(".refindividu = ?");
        
      iterator.next();
      i++;
    }
    String sql = from.append(where).toString();
    logger.info("trying to resolve dossier(" + categdoss + ") intervenants matrix => " + intervenants);
    logger.debug("sql = " + str.substituteSQLBindings(sql, getIndSetAsArray(categdoss, intervenants.entrySet())));
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, categdoss);
      
      i = 2;
      iterator = intervenants.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry indv = (Map.Entry) iterator.next();
        pstmt.setString(i, (String) indv.getKey());
        pstmt.setString(i+1, (String) indv.getValue());
        i = i + 2;
      }
        
      rs = pstmt.executeQuery();
        
      if (rs.next()) {
        refdoss = rs.getString(1);
        if (rs.next()) {
          throw new TooManyRowsException("Too many rows for : " + intervenants.toString());
        }
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info(" => resolved dossier(" + categdoss + ") -> " + refdoss);
    return refdoss;
  }
  
  /**
   * Like resolveByIntervenants (key refindividu, value reftype), but it returns every matching
   * dossier as a Set of Dossier objects. The set is empty, never null, when nothing matches.
   */
  public static Set resolveMultipleByIntervenants(Map intervenants, String categdoss)
    throws SQLException {
    Set result = new HashSet();
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    // Only refdoss, categdoss and devise are selected, so the returned objects carry just those
    // three properties.
    StringBuilder from = new StringBuilder(
      "SELECT d.refdoss, d.categdoss, d.devise FROM g_dossier d");
    StringBuilder where = new StringBuilder(" WHERE d.categdoss LIKE ?");
    
    int i = 1;
    Iterator iterator = intervenants.keySet().iterator();
    while (iterator.hasNext()) {
      from.append(" ").append(", ")
        .append("t_intervenants intv").append(i);
      
      where.append("  AND intv").append(i).append(".refdoss = d.refdoss")
        .append("  AND intv").append(i).append(".refindividu = ?")
        .append("  AND intv").append(i).append(".reftype = ?");
        
      iterator.next();
      i++;
    }
    
    String sql = from.append(where).toString();
    logger.info("trying to resolve all dossier(" + categdoss + ") for intervenant matrix => "
        + intervenants);
    logger.debug("sql = " + sql);
    
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, categdoss);
      
      i = 2;
      iterator = intervenants.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry indv = (Map.Entry) iterator.next();
        pstmt.setString(i, (String) indv.getKey());
        pstmt.setString(i+1, (String) indv.getValue());
        i = i + 2;
      }
      rs = pstmt.executeQuery();
      // Each row gets a fresh instance, filled by loadByResultSet from the three selected columns.
      while (rs.next()) {
        Dossier d = new Dossier();
        d.loadByResultSet(rs);
        result.add(d);
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    
    logger.info(" => resolved set of dossier(" + categdoss + ") -> " + result.size());
    return result;
  }
  
  /**
   * Multi-row counterpart of resolveByIntervenantsReversed. Keys bind to reftype and values to
   * refindividu, and the result is a possibly empty Set of Dossier objects holding refdoss,
   * categdoss and devise.
   */
  public static Set resolveMultipleByIntervenantsReversed(Map intervenants, String categdoss)
    throws SQLException {
    Set result = new HashSet();
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    StringBuilder from = new StringBuilder(
      "SELECT d.refdoss, d.categdoss, d.devise FROM g_dossier d");
    StringBuilder where = new StringBuilder(" WHERE d.categdoss LIKE ?");
    
    int i = 1;
    Iterator iterator = intervenants.keySet().iterator();
    while (iterator.hasNext()) {
      from.append(" ").append(", ")
        .append("t_intervenants intv").append(i);
      
      where.append("  AND intv").append(i).append(".refdoss = d.refdoss")
        .append("  AND intv").append(i).append(".reftype = ?")
        .append("  AND intv").append(i).append(".refindividu = ?");
        
      iterator.next();
      i++;
    }
    
    String sql = from.append(where).toString();
    logger.info("Trying to resolve all dossier(" + categdoss + ") for intervenant matrix => "
        + intervenants);
    logger.debug("sql = " + sql);
    
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, categdoss);
      
      i = 2;
      iterator = intervenants.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry indv = (Map.Entry) iterator.next();
        pstmt.setString(i, (String) indv.getKey());
        pstmt.setString(i+1, (String) indv.getValue());
        i = i + 2;
      }
      rs = pstmt.executeQuery();
      while (rs.next()) {
        Dossier d = new Dossier();
        d.loadByResultSet(rs);
        result.add(d);
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    
    logger.info(" => resolved set of dossier(" + categdoss + ") -> " + result.size());
    return result;
  }
  
  /**
   * Single-dossier lookup that also requires a given reflot and devise. Keys bind to refindividu
   * and values to reftype. Returns null when nothing matches and throws TooManyRowsException on a
   * second row.
   */
  public static String resolveByIntervenantsReflotCurrency(
    Map intervenants,
    String reflot,
    String currency,
    String categdoss)
    throws SQLException {
    logger.info("resolving intervenants matrix " + intervenants);
    String refdoss = null;
    StringBuilder from = new StringBuilder(
    "SELECT  /*+ leading(d) index(D DOS_CATDOSS) use_nl(d intv1 intv2 intv3) */" 
      + " d.refdoss, d.categdoss FROM g_dossier d");
        
    // The three fixed conditions come first, so reflot, currency and categdoss take placeholders 1
    // to 3.
    StringBuilder where = new StringBuilder(
      " WHERE d.reflot = ? AND d.devise = ? AND d.categdoss LIKE ?");
    
    int i = 1;
    Iterator iterator = intervenants.keySet().iterator();
    while (iterator.hasNext()) {
      from.append(" ").append(", ")
        .append("t_intervenants intv").append(i);
      
      where.append("  AND intv").append(i).append(".refdoss = d.refdoss")
        .append("  AND intv").append(i).append(".refindividu = ?")
        .append("  AND intv").append(i).append(".reftype = ?");
        
      iterator.next();
      i++;
    }
    String sql = from.append(where).toString();
    logger.debug("sql = " + sql);
    
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, reflot);
      pstmt.setString(2, currency);
      pstmt.setString(3, categdoss);
      
      // Entries start at placeholder 4. With two entries, the first binds 4–5 and the second binds
      // 6–7.
      i = 4;
      iterator = intervenants.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry indv = (Map.Entry) iterator.next();
        pstmt.setString(i, (String) indv.getKey());
        pstmt.setString(i+1, (String) indv.getValue());
        i = i + 2;
      }
        
      rs = pstmt.executeQuery();
      if (rs.next()) {
        refdoss = rs.getString(1);
        if (rs.next()) {
          throw new TooManyRowsException("for reflot=" + reflot + ", currency=" + currency
              + " and intervenants" + intervenants.toString());
        }
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info(" => resolved dossier(" + categdoss + ") -> " + refdoss);
    return refdoss;
  }
  
  /**
   * Returns the VARCHAR that ftr_int.get_default_decompte gives for a contract's refdoss.
   * resolveDecomptByCurrency falls back to it when asked.
   */
  public static String getDefaultDecompte(String refdossContrat) throws SQLException {
    String result = null;
    String sql = "{ ? = call ftr_int.get_default_decompte ( ? ) }";
    CallableStatement cstmt = null;
    
    try {
      logger.info("Trying to get the default decompte for -> " + refdossContrat);
      logger.debug(str.substituteSQLBindings(sql, new Object[] {":result", refdossContrat}));
      cstmt = transaction().prepareCall(sql);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.setString(2, refdossContrat);
      cstmt.execute();
      result = cstmt.getString(1);
    } finally {
      jdbc.close(cstmt);
    }
    logger.info(" => resolve default DECOMPTE -> " + result);
    return result;
  }
  
  /**
   * Returns the ancrefdoss that ftr_int.find_ancrefdoss reports for a contract's refdoss. This is
   * the column that resolveByContractNumber searches.
   */
  public static String getContractNumber(String refdossContrat) throws SQLException {
    CallableStatement cstmt = null;
    String ancRefdoss;
    try {
      String sql = "{ ? = call ftr_int.find_ancrefdoss( ? ) }";
      logger.info("Loading ancrefdoss of the contract -> " + refdossContrat);
      logger.debug(str.substituteSQLBindings(sql, new Object[] {refdossContrat}));
      cstmt = transaction().prepareCall(sql);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.setString(2, refdossContrat);
      cstmt.execute();
      ancRefdoss = cstmt.getString(1);
    } finally {
      jdbc.close(cstmt);
    }
    logger.info("Got ancrefdoss -> " + ancRefdoss);
    return ancRefdoss;
  }
  
  /**
   * Same as the three-argument form without the fallback, so an empty result is returned as found.
   */
  public static String resolveDecomptByCurrency(String refdossContrat, String currency)
    throws SQLException {
    return resolveDecomptByCurrency(refdossContrat, currency, false);
  }
  
  /**
   * Asks ftr_int.find_decompt_by_currency for the DECOMPTE of a contract in one currency. When
   * prm.isEmpty judges the answer empty and returnDefaultIfNotFound is true, the result becomes
   * getDefaultDecompte's answer instead.
   */
  public static String resolveDecomptByCurrency(String refdossContrat, String currency,
      boolean returnDefaultIfNotFound) throws SQLException {
    String result = null;
    String sql = "{ ? = call ftr_int.find_decompt_by_currency (?, ?) }";
    CallableStatement cstmt = null;
    
    try {
      logger.info("Trying to resolve decompte of -> " + refdossContrat + " for currency -> "
          + currency);
      logger.debug(str.substituteSQLBindings(sql, new Object[] {":result", refdossContrat, currency}));
      cstmt = transaction().prepareCall(sql);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.setString(2, refdossContrat);
      cstmt.setString(3, currency);
      cstmt.execute();
      result = cstmt.getString(1);
      // The fallback call runs inside this try block, so its SQLException also passes through the
      // error-code check below.
      if (prm.isEmpty(result)) {
        logger.info(" => failed to resolve DECOMPTE for currency -> " + currency);
        if (returnDefaultIfNotFound) {
          result = getDefaultDecompte(refdossContrat);
        }
      }
    } catch (SQLException e) {
      // A driver error code of 1422 becomes TooManyRowsException with a fixed message. Any other
      // SQLException is rethrown unchanged after the statement is closed.
      if (e.getErrorCode() == 1422) {
        throw new TooManyRowsException("More than one DECOMPTE in this CONTRACT for the same currency");
      } else {
        throw e;
      }
    } finally {
      jdbc.close(cstmt);
    }
    logger.info(" => resolved DECOMPTE -> " + result);
    return result;
  }
  
  /**
   * Returns the VARCHAR that ftr_int.find_compte_in_decompte reports for a DECOMPTE, a refDB party
   * and a currency, passed positionally.
   */
  public static String findCompteInDecompte(String refdossDecompte,
                                            String refDB,
                                            String currency) throws SQLException {
    String result = null;
    String sql = "{ ? = call ftr_int.find_compte_in_decompte (?, ?, ?) }";
    CallableStatement cstmt = null;
    
    try {
      logger.info("Trying to resolve compte in " + refdossDecompte +
        " for db/currency " + refDB + "/" + currency);
      logger.debug(str.substituteSQLBindings(sql,
        new Object[] {":result", refdossDecompte, refDB, currency}));
      cstmt = transaction().prepareCall(sql);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.setString(2, refdossDecompte);
      cstmt.setString(3, refDB);
      cstmt.setString(4, currency);
      cstmt.execute();
      result = cstmt.getString(1);
    } finally {
      jdbc.close(cstmt);
    }
    logger.info(" => resolved COMPTE% -> " + result);
    return result;
  }
  
  /**
   * Calls ftr_int.find_compte_in_decompte with named parameters and up to three intervenant and
   * role pairs. Both flags are sent as "Y" or "N", and the call returns the function's VARCHAR
   * result.
   */
  public static String findCompteInDecompte(String refdossDecompte, String currency, 
                                            String ref1, String role1, String ref2,
                                            String role2, String ref3, String role3,
                                            boolean isActive, boolean isSupressExceptions) 
    throws SQLException {
    String result = null;
    // Named notation binds each placeholder to a parameter by name, which lets this call work
    // alongside the three-argument positional form above.
    String sql = new StringBuilder()
      .append("{ ? = call ftr_int.find_compte_in_decompte( p_refdoss_decompte => ?")
      .append("                                          , p_currency         => ?")
      .append("                                          , p_intv_1           => ?")
      .append("                                          , p_role_1           => ?")
      .append("                                          , p_intv_2           => ?")
      .append("                                          , p_role_2           => ?")
      .append("                                          , p_intv_3           => ?")
      .append("                                          , p_role_3           => ?")
      .append("                                          , p_active_only      => ?")
      .append("                                          , p_suppress_excepts => ?")
      .append(") }                                                                ")
      .toString();
      
    CallableStatement cstmt = null;
    try {
      logger.info("Trying to resolve compte in decompte " + refdossDecompte + 
        " for currency " + currency + " and intervenant matrix:");
      // A pair is logged only when either half is non-empty per prm.isEmpty. All six values are
      // bound regardless.
      if (!prm.isEmpty(ref1) || !prm.isEmpty(role1)) {
        logger.info("\t-o refindividu: " + ref1 + " in role: " + role1);
      }
      if (!prm.isEmpty(ref2) || !prm.isEmpty(role2)) {
        logger.info("\t-o refindividu: " + ref2 + " in role: " + role2);
      }
      if (!prm.isEmpty(ref3) || !prm.isEmpty(role3)) {
        logger.info("\t-o refindividu: " + ref3 + " in role: " + role3);
      }
        
      logger.debug(str.substituteSQLBindings(sql,
        new Object[] {":result", refdossDecompte, currency, ref1, role1, ref2, role2,
          ref3, role3, isActive ? "Y" : "N", isSupressExceptions ? "Y" : "N"}));
      cstmt = transaction().prepareCall(sql);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.setString(2, refdossDecompte);
      cstmt.setString(3, currency);
      cstmt.setString(4, ref1);
      cstmt.setString(5, role1);
      cstmt.setString(6, ref2);
      cstmt.setString(7, role2);
      cstmt.setString(8, ref3);
      cstmt.setString(9, role3);
      // For example, isActive true and isSupressExceptions false send "Y" and "N" to p_active_only
      // and p_suppress_excepts.
      cstmt.setString(10, isActive ? "Y" : "N");
      cstmt.setString(11, isSupressExceptions ? "Y" : "N");
      cstmt.execute();
      result = cstmt.getString(1);
    } finally {
      jdbc.close(cstmt);
    }
    logger.info(" => resolved COMPTE% -> " + result);
    return result;
  }
  
  /**
   * Misspelled alias of findCompteInDecompte.
   */
  public static String findCompteInDecomopte(String refdossDecompte,
                                             String refDB,
                                             String currency) throws SQLException {
    return findCompteInDecompte(refdossDecompte, refDB, currency);
  }
  
  /**
   * Returns the VARCHAR that ftr_int.find_compte_in_contrat reports for a contract, a refDB party
   * and a currency.
   */
  public static String findCompteInContrat(String refdossContrat,
                                           String refDB,
                                           String currency) throws SQLException {
    String result = null;
    String sql = "{ ? = call ftr_int.find_compte_in_contrat (?, ?, ?) }";
    CallableStatement cstmt = null;
    
    try {
      logger.info("Trying to resolve compte in " + refdossContrat +
        " for db/currency " + refDB + "/" + currency);
      logger.debug(str.substituteSQLBindings(sql,
        new Object[] {":result", refdossContrat, refDB, currency}));
      cstmt = transaction().prepareCall(sql);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.setString(2, refdossContrat);
      cstmt.setString(3, refDB);
      cstmt.setString(4, currency);
      cstmt.execute();
      result = cstmt.getString(1);
    } finally {
      jdbc.close(cstmt);
    }
    logger.info(" => resolved COMPTE% -> " + result);
    return result;
  }
  
  /**
   * Returns the VARCHAR that ftr_int.find_first_compte_in_ctra reports for a contract and a refDB
   * party.
   */
  public static String findFirstCompteForDB(String refdossContrat,
                                            String refDB) throws SQLException {
    String result = null;
    String sql = "{ ? = call ftr_int.find_first_compte_in_ctra (?, ?) }";
    CallableStatement cstmt = null;
    
    try {
      logger.info("Trying to find the first COMPTE of DB " + refDB +
        " in CONTRAT " + refdossContrat);
      logger.debug(str.substituteSQLBindings(sql,
        new Object[] {":result", refdossContrat, refDB}));
      cstmt = transaction().prepareCall(sql);
      cstmt.registerOutParameter(1, Types.VARCHAR);
      cstmt.setString(2, refdossContrat);
      cstmt.setString(3, refDB);
      cstmt.execute();
      result = cstmt.getString(1);
    } finally {
      jdbc.close(cstmt);
    }
    logger.info(" => resolved COMPTE% -> " + result);
    return result;
  }
  
  /**
   * Evaluates ftr_ctx.isCompteInCTX through a SELECT from dual. It returns true only when the
   * function yields exactly 1; any other value, including 0, gives false.
   */
  public static boolean isComteInCTX(String refdossCompte)
    throws SQLException {
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = "SELECT ftr_ctx.isCompteInCTX( ? ) FROM dual";
    boolean result = false;
    try {
      logger.info("Checking if DB-CL account is in CTX -> " + refdossCompte);
      logger.debug(str.substituteSQLBindings(sql, new Object[] {refdossCompte}));
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refdossCompte);
      rs = pstmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("No DB-CL account found with reference" + refdossCompte);
      } else {
        // getInt reads a SQL NULL as 0, so a null function result also gives false.
        if (1 == rs.getInt(1)) {
          result = true;
        }
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info("Is DB-CL account in CTX? -> " + result);
    return result;
  }
  
  /**
   * Checks existence by refdoss alone, with no category filter.
   */
  public static boolean exists(String refdoss) throws SQLException {
    return exists(refdoss, null);
  }

  /**
   * Returns true when at least one g_dossier row has the refdoss. When categDoss is non-empty per
   * prm.isEmpty, the row must also match it with LIKE, so a pattern such as "COMPTE%" is accepted.
   */
  public static boolean exists(String refdoss, String categDoss) throws SQLException {
    boolean result = false;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    logger.info("Checking whether dossier " + refdoss +
      " exists.");
    StringBuilder sql = new StringBuilder()
      .append("SELECT 1 FROM g_dossier")
      .append(" WHERE refdoss = ?");
    // The extra placeholder is appended and bound under the same condition, which keeps the
    // placeholder count equal to the number of bindings.
    if (!prm.isEmpty(categDoss)) {
      sql.append("   AND categdoss LIKE ?");
    }
    try {
      logger.debug(sql.toString());
      pstmt = transaction().prepareStatement(sql.toString());
      pstmt.setString(1, refdoss);
      if (!prm.isEmpty(categDoss)) {
        pstmt.setString(2, categDoss);
      }
      rs = pstmt.executeQuery();
      if (rs.next()) {
        result = true;
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info("Dossier " + refdoss + 
      " - found.");
    return result;
  }

  /**
   * Returns the refindividu holding role reftype in the dossiers matched by refdoss and categdoss.
   * Returns null when none is found and throws TooManyRowsException when more than one is found.
   */
  public static String getIntervenant(String reftype, 
                                      String refdoss,
                                      String categdoss) throws SQLException {
    String result = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    // Both refdoss and categdoss are compared with LIKE, so patterns may match several dossiers.
    // The single-row check then applies across all of them.
    String sql = new StringBuffer()
      .append("SELECT refindividu")
      .append("  FROM g_dossier d, t_intervenants i")
      .append(" WHERE 1 = 1")
      .append("   AND d.refdoss LIKE ?")
      .append("   AND d.categdoss LIKE ?")
      .append("   AND i.refdoss = d.refdoss")
      .append("   AND i.reftype = ?")
      .toString();
    try {
      logger.info("Trying to find intervenant " + reftype +
        " for dossier(" + categdoss + ") " + refdoss);
      logger.debug(str.substituteSQLBindings(sql,
        new Object[] {refdoss, categdoss, reftype}));
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refdoss);
      pstmt.setString(2, categdoss);
      pstmt.setString(3, reftype);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        result = rs.getString(1);
        if (rs.next()) {
          throw new TooManyRowsException("Too many intervenants of role " + reftype);
        }
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info("Found " + reftype + " of dossier(" + categdoss +
      ") " + refdoss + " = " + result);
    return result;
  }
  
    
  /**
   * Returns the refindividu with role reftype in the dossier whose refdoss matches exactly.
   * Returns null when none is found and throws TooManyRowsException for two or more.
   */
  public static String getIntervenant(String reftype, String refdoss) throws SQLException {
    String result = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = new StringBuffer()
      .append("SELECT refindividu")
      .append("  FROM g_dossier d, t_intervenants i")
      .append(" WHERE 1 = 1")
      .append("   AND d.refdoss = ?")
      .append("   AND i.refdoss = d.refdoss")
      .append("   AND i.reftype = ?")
      .toString();
    try {
      pstmt = transaction().prepareStatement(sql);
      
      pstmt.setString(1, refdoss);
      pstmt.setString(2, reftype);
      rs = pstmt.executeQuery();
      
      logger.info("Trying to find intervenant '" + reftype + "' for dossier: " + refdoss);
      logger.debug(sql);

      if (rs.next()) {
        result = rs.getString(1);
        if (rs.next()) {
          throw new TooManyRowsException("Too many intervenants of role " + reftype);
        }
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info("Found " + reftype + " of dossier " + refdoss + " = " + result);
    return result;
  }
  
  /**
   * Returns a map from reftype to refindividu for one dossier, the shape that bindIntervenants and
   * the Reversed resolvers take. Returns null, not an empty map, when the dossier has no
   * intervenants.
   */
  public static Map getIntervenants(String refdoss) throws SQLException {
    Map intervenants = new HashMap();
    String sql = "SELECT reftype, refindividu FROM t_intervenants WHERE refdoss = ?";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refdoss);
      rs = pstmt.executeQuery();
      while (rs.next()) {
        // When several rows share a reftype, each later row overwrites the earlier one, so only
        // one refindividu per role survives.
        intervenants.put(rs.getString(1), rs.getString(2));
      }
      if (intervenants.size() == 0) {
        intervenants = null;
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    return intervenants;
  }
  
  /**
   * Returns the g_personnel refindividu whose refperso equals the dossier's rangmt. When no such
   * row exists, including when the dossier itself is missing, the fixed value "3" is returned
   * instead of null.
   */
  public static String findGestionaire(String refdoss) throws SQLException {
    String refindividu = null;
    String sql = "SELECT p.refindividu FROM g_personnel p, g_dossier d WHERE p.refperso = d.rangmt AND d.refdoss = ?";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refdoss);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        refindividu = rs.getString(1);
      } else {
        refindividu = "3";
      }    
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    return refindividu;
  }
  
  /**
   * Returns the devise column of a dossier. It throws NoDataFoundException when the refdoss has no
   * row, but returns null when the row exists with a null devise.
   */
  public static String getCurrency(String refdoss) throws SQLException {
    String currency = null;
    String sql = "SELECT devise FROM g_dossier WHERE refdoss = ?";
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      logger.info("Going to get currency of dossier -> " + refdoss);
      logger.debug(str.substituteSQLBindings(sql, new Object[] {refdoss}));
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refdoss);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        currency = rs.getString(1);
      } else {
        throw new NoDataFoundException("no rows returned for refdoss " + refdoss);
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info("Dossier " + refdoss + " has currency -> " + currency);
    return currency;
  }
  
  /**
   * Instance form that binds to this dossier's own refdoss property, using the key-reftype,
   * value-refindividu map shape.
   */
  public void bindIntervenants(Map intervenants) throws SQLException {
    bindIntervenants(intervenants, getProperty("refdoss"));
  }
  
  /**
   * Builds the value array for debug logging of the resolve queries: categdoss followed by each
   * entry's key and value. Example: two entries give length 2×2+1 = 5, holding {categdoss, k1, v1,
   * k2, v2}.
   */
  private static Object[] getIndSetAsArray(String categdoss, Set set) {
    Object[] result = new Object[(set.size() * 2) + 1];
    int i = 0;
    result[i++] = categdoss;
    for (Object entry : set) {
      result[i++] = ((Map.Entry) entry).getKey();
      result[i++] = ((Map.Entry) entry).getValue();
    }
    return result;
  }
  
  /**
   * Prints "Dossier" followed by the property map, which the create and lookup logs rely on.
   */
  @Override
  public String toString() {
    return new StringBuffer()
    .append("Dossier").append(properties())
    .toString();
  }
  
  /**
   * Returns the rangmt column of a dossier, the same value that findGestionaire joins to
   * g_personnel. Throws NoDataFoundException when the refdoss has no row.
   */
  public static String getAM(String refdoss) throws SQLException {
    String refperso = null;
    String sql = "SELECT rangmt FROM g_dossier WHERE refdoss = ?";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refdoss);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        refperso = rs.getString(1);
      } else {
        throw new NoDataFoundException("no dossier with refdoss " + refdoss);
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    return refperso;
  }
  
  /**
   * Takes a row lock on the dossier with SELECT ... FOR UPDATE, held until the caller's
   * transaction ends. It returns true when the row is locked and throws NoDataFoundException when
   * the row does not exist.
   */
  public static boolean lock(String refdoss, boolean blocking) throws SQLException {
    String nonBlockingSQL = "SELECT 1 FROM g_dossier WHERE refdoss = ? FOR UPDATE NOWAIT";
    String blockingSQL = "SELECT 1 FROM g_dossier WHERE refdoss = ? FOR UPDATE";
    // With blocking false, NOWAIT makes the database fail at once with an error if another session
    // holds the lock, instead of waiting.
    String sql = blocking ? blockingSQL : nonBlockingSQL;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    logger.info("Trying to lock dossier -> " + refdoss);
    boolean success = false;
    
    try {
      pstmt = transaction().prepareStatement(sql);
      pstmt.setString(1, refdoss);
      rs = pstmt.executeQuery();
      // Any row at all means the lock was taken. The value of the selected 1 is never read.
      if (rs.next()) {
        success = true;
      } else {
        throw new NoDataFoundException("no dossier with refdoss " + refdoss);
      }
    } finally {
      jdbc.close(rs);
      jdbc.close(pstmt);
    }
    logger.info("An attempt to lock dossier " + refdoss +
      " -> " + success);
    return success;
  }
  
  /**
   * Retries the non-blocking lock up to numberOfTries times and returns false when every attempt
   * finds the row busy. Any other SQLException is rethrown at once. With 0 tries it returns false
   * without querying.
   */
  public static boolean lock(String refdoss, int numberOfTries, int sleepBetweenTriesMillis) throws SQLException {
    boolean success = false;
    // The loop stops early on the first success. For example, with numberOfTries 3 and 100 ms, a
    // row that stays busy gives three attempts and two sleeps, about 200 ms of waiting.
    for (int i = 1; i <= numberOfTries && (!success); i++) {
      try {
        success = lock(refdoss, false);
      } catch (SQLException e) {
        // 54: resource busy, row locked by another session
        if (e.getErrorCode() == 54) {
          try {
            logger.debug("Try " + i + " -> FAILED");
            // No sleep after the final attempt, since no retry follows it. An interrupt during the
            // sleep is swallowed and the next try proceeds at once.
            if (i != numberOfTries) {
              Thread.sleep(sleepBetweenTriesMillis);
            }
          } catch (InterruptedException ignore) {
          }
        } else {
        throw e;
        }
      }
    }
    return success;
  }
  
  /**
   * Copies SCALE_SCREEN pieces onto a contract. It copies the pieces whose refstock points at the
   * FACTOR-CONTRAT piece of dossier factorIndividual with gpiobjet contractTypeAbrev. Each copy
   * keeps nb01, dt01_dt, mt01–mt35, tx01–tx25 and typpiece. It gets a new refpiece from
   * NEWREF.f_get_new_reference, refdoss refDossContract and refstock refPieceContract.
   */
  public static void inheritScaleParams(String refPieceContract,
                                        String refDossContract,
                                        String factorIndividual,
                                        String contractTypeAbrev)
    throws SQLException {
    if (logger.isTraceEnabled()) {
      logger.trace("fixing Scale inheritance");
    }
    String newRefType = IdFactory.PIECE;
    String facCntrPieceT = "FACTOR-CONTRAT";
    String scaleScreenPieceT = "SCALE_SCREEN";
    // Placeholders in order: new-reference type, target refdoss, target refstock, source typpiece,
    // FACTOR-CONTRAT typpiece, FC.refdoss and FC.gpiobjet. This is the order used by both the
    // debug array and the setString calls.
    String sql =
      "INSERT INTO g_piece                        ( nb01                                  , dt01_dt                               , mt01                                  , mt02                                  , mt03                                  , mt04                                  , mt05                                  , mt06                                  , mt07                                  , mt08                                  , mt09                                  , mt10                                  , mt11                                  , mt12                                  , mt13                                  , mt14                                  , mt15                                  , mt16                                  , mt17                                  , mt18                                  , mt19                                  , mt20                                  , mt21                                  , mt22                                  , mt23                                  , mt24                                  , mt25                                  , mt26                                  , mt27                                  , mt28                                  , mt29                                  , mt30                                  , mt31                                  , mt32                                  , mt33                                  , mt34                                  , mt35                                  , tx01                                  , tx02                                  , tx03                                  , tx04                                  , tx05                                  , tx06                                  , tx07                                  , tx08                                  , tx09                                  , tx10                                  , tx11                                  , tx12                                  , tx13                                  , tx14                                  , tx15                                  , tx16                                  , tx17                                  , tx18                                  , tx19                                  , tx20                                  , tx21                                  , tx22                                  , tx23                                  , tx24                                  , tx25                                  , refpiece                              , refdoss                               , typpiece                              , refstock)                             (SELECT SS.nb01                               , SS.dt01_dt                            , SS.mt01                               , SS.mt02                               , SS.mt03                               , SS.mt04                               , SS.mt05                               , SS.mt06                               , SS.mt07                               , SS.mt08                               , SS.mt09                               , SS.mt10                               , SS.mt11                               , SS.mt12                               , SS.mt13                               , SS.mt14                               , SS.mt15                               , SS.mt16                               , SS.mt17                               , SS.mt18                               , SS.mt19                               , SS.mt20                               , SS.mt21                               , SS.mt22                               , SS.mt23                               , SS.mt24                               , SS.mt25                               , SS.mt26                               , SS.mt27                               , SS.mt28                               , SS.mt29                               , SS.mt30                               , SS.mt31                               , SS.mt32                               , SS.mt33                               , SS.mt34                               , SS.mt35                               , SS.tx01                               , SS.tx02                               , SS.tx03                               , SS.tx04                               , SS.tx05                               , SS.tx06                               , SS.tx07                               , SS.tx08                               , SS.tx09                               , SS.tx10                               , SS.tx11                               , SS.tx12                               , SS.tx13                               , SS.tx14                               , SS.tx15                               , SS.tx16                               , SS.tx17                               , SS.tx18                               , SS.tx19                               , SS.tx20                               , SS.tx21                               , SS.tx22                               , SS.tx23                               , SS.tx24                               , SS.tx25                               , NEWREF.f_get_new_reference(?)         , ?                                     , SS.typpiece                           , ?                                  FROM g_piece SS                            , g_piece FC                        WHERE SS.typpiece = ?                     AND SS.refstock = FC.refpiece           AND SS.refdoss = FC.refdoss             AND FC.typpiece = ?                     AND FC.refdoss = ?                      AND FC.gpiobjet = ?)             ";

    PreparedStatement pstmt = null;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("sql => " + str.substituteSQLBindings(
          sql, new Object[] {newRefType,
            refDossContract,
            refPieceContract, 
            scaleScreenPieceT,
            facCntrPieceT,
            factorIndividual,
            contractTypeAbrev}));
      }
      pstmt = transaction().prepareStatement(sql);
      // The row count is only logged. Zero matching source pieces insert nothing and raise no
      // error.
      pstmt.setString(1, newRefType);
      pstmt.setString(2, refDossContract);
      pstmt.setString(3, refPieceContract);
      pstmt.setString(4, scaleScreenPieceT);
      pstmt.setString(5, facCntrPieceT);
      pstmt.setString(6, factorIndividual);
      pstmt.setString(7, contractTypeAbrev);
      int nr = pstmt.executeUpdate();
      logger.info("Scale record inherited: " + nr);
    } finally {
      jdbc.close(pstmt);
    }
  }
  
  /**
   * Copies g_indivparam rows with cle_param "ppp" and TYPE "filiere_fact" from the FACTOR-CONTRAT
   * piece of dossier dbParty with gpiobjet contractTypeAbrev. The copies go onto refindividu
   * refPieceContract with TYPE "filiere". The master row (no = 0) is copied first, then every
   * detail row (no > 0).
   */
  public static void inheritCollectionParams(String refPieceContract,
                                             String dbParty,
                                             String contractTypeAbrev)
    throws SQLException {
    if (logger.isTraceEnabled()) {
      logger.trace("fixing Collection inheritance");
    }
    String facCntrPieceT = "FACTOR-CONTRAT";
    
    // cle_param is kept unchanged in the copies. Only TYPE switches from cpFromParamType to
    // cpToParamType.
    String cleParam = "ppp";
    String cpFromParamType = "filiere_fact";
    String cpToParamType = "filiere";
    int masterRecNo = 0;
    // The master insert copies str1, str2, mt01 and mt02 from the row whose no equals placeholder
    // 6.
    String masterSQL = "INSERT INTO g_indivparam               (refindividu                         ,no                                  ,cle_param                           ,TYPE                                ,str1                                ,str2                                ,mt01                                ,mt02)                               (SELECT ?                                   ,I.no                                ,cle_param                           ,?                                   ,I.str1                              ,I.str2                              ,I.mt01                              ,I.mt02                          FROM g_indivparam I                      ,g_piece      PC                WHERE I.refindividu = PC.refpiece      AND PC.typpiece = ?                  AND PC.refdoss = ?                   AND PC.gpiobjet = ?                  AND I.no = ?                         AND I.cle_param = ?                  AND I.TYPE = ?)                ";
       
    // The detail insert copies a wider column set from every row whose no is greater than
    // placeholder 6. The same eight bindings as the master insert therefore select the
    // complementary rows.
    String detailSQL = "INSERT INTO g_indivparam                (refindividu                          ,no                                   ,cle_param                            ,TYPE                                 ,str3                                 ,nb01                                 ,nb02                                 ,mt01                                 ,mt02                                 ,str2                                 ,mt03                                 ,str4                                 ,str5                                 ,str1                                 ,str6                                 ,str7                                 ,str8                                 ,str9                                 )                                     (SELECT ?                                    ,P1.no                                ,cle_param                            ,?                                    ,P1.str3                              ,P1.nb01                              ,P1.nb02                              ,P1.mt01                              ,P1.mt02                              ,P1.str2                              ,P1.mt03                              ,P1.str4                              ,P1.str5                              ,P1.str1                              ,P1.str6                              ,P1.str7                              ,P1.str8                              ,P1.str9                          FROM g_indivparam P1                      ,g_piece      PC                 WHERE P1.refindividu = PC.refpiece      AND PC.typpiece = ?                   AND PC.refdoss = ?                    AND PC.gpiobjet = ?                   AND P1.no > ?                         AND P1.cle_param = ?                  AND P1.TYPE = ?)                ";
        
    PreparedStatement pstmt = null;
    int nr = 0;
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("sql => " +
          str.substituteSQLBindings(masterSQL, new Object[] {
            refPieceContract,
            cpToParamType, 
            facCntrPieceT,
            dbParty,
            contractTypeAbrev,
            masterRecNo,
            cleParam,
            cpFromParamType
          }));
      }
      pstmt = transaction().prepareStatement(masterSQL);
      // Bind order for both inserts: target refindividu, new TYPE, piece typpiece, piece refdoss,
      // gpiobjet, no, cle_param and source TYPE.
      pstmt.setString(1, refPieceContract);
      pstmt.setString(2, cpToParamType);
      pstmt.setString(3, facCntrPieceT);
      pstmt.setString(4, dbParty);
      pstmt.setString(5, contractTypeAbrev);
      pstmt.setInt(6, masterRecNo);
      pstmt.setString(7, cleParam);
      pstmt.setString(8, cpFromParamType);
      nr = pstmt.executeUpdate();
      logger.info("Collection master record inherited: " + nr);
      // The master statement is closed before the variable is reused, so the finally block only
      // has to close the detail statement.
      jdbc.close(pstmt);
      if (logger.isDebugEnabled()) {
        logger.debug("sql => " +
          str.substituteSQLBindings(detailSQL, new Object[] {
            refPieceContract,
            cpToParamType, 
            facCntrPieceT,
            dbParty,
            contractTypeAbrev,
            masterRecNo,
            cleParam,
            cpFromParamType
          }));
      }
      pstmt = transaction().prepareStatement(detailSQL);
      pstmt.setString(1, refPieceContract);
      pstmt.setString(2, cpToParamType);
      pstmt.setString(3, facCntrPieceT);
      pstmt.setString(4, dbParty);
      pstmt.setString(5, contractTypeAbrev);
      // masterRecNo is 0 here as well, so the detail insert takes every row numbered above the
      // master.
      pstmt.setInt(6, masterRecNo);
      pstmt.setString(7, cleParam);
      pstmt.setString(8, cpFromParamType);
      nr = pstmt.executeUpdate();
      logger.info("Collection detail records inherited: " + nr);
    } finally {
      jdbc.close(pstmt);
    }
  }
}
