/*
 * Parses and runs SQL statements for one DataStoreConnection. parse turns a State's SQL text into
 * a tree and resolves it with one shared SessionContext. execute binds parameters and runs the
 * tree through the QueryContext, re-parsing first when the context reports the tree needs it. Both
 * entry points lock the connection's read-only monitor when there is one, then the connection
 * itself, so the shared parser and planner serve one call at a time. Parameter values live on
 * nodes that paramNodes finds by statement tag.
 */
package com.borland.datastore.sql;

import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PatternMatch;
import com.borland.datastore.TxException;
import com.borland.datastore.jdbc.BConnection;
import com.borland.dx.dataset.Variant;

public class QueryEngine {
  private int count;
  private SqlParser parser;
  private DataStoreConnection connection;
  private SessionContext planner;
  private QueryContext model;
  private Object openMonitor;

  public QueryEngine(DataStoreConnection connection) {
    this.connection = connection;
    this.openMonitor = connection.getStoreInternals().getOpenMonitor(null);
    this.parser = new SqlParser();
    this.planner = new SessionContext();
    this.model = new QueryContext(connection, 16);
  }

  public final AST parse(State state) {
    Object monitor = model.connection.getRoMonitor();
    // A state last used under a different monitor, or under none, has its resources released
    // before reuse.
    if (state.contextObject != monitor)
      state.releaseResources();
    if (monitor != null) {
      synchronized (monitor) {
        return parseLocked(state);
      }
    }
    else
      return parseLocked(state);
  }

  final AST parseLocked(State state) {
    // The connection is taken before the open monitor, as executeLocked holds it when it parses a
    // changed statement again; the parser is shared, so it too runs under the connection.
    synchronized (connection) {
      state.resetState();
      AST ast = parser.parse(state.sql, null);
      planner.tableManager = state.model;
      synchronized (openMonitor) {
        planner.reset();
        // Set again because reset runs between the two assignments, and resolve must see this
        // state's model.
        planner.tableManager = state.model;
        ast = planner.resolve(ast);
      }
      return ast;
    }
  }

  public static final int getColumnFlags(AST ast, int col, int type) {
    // Only a tag-61 tree with a select list at args[1] carries per-column flags. Any other tree,
    // or an out-of-range col such as col 3 of a two-column list, falls through to the type
    // defaults.
    if (ast != null && ast.tag == 61 && ast.args != null && ast.args.length > 1) {
      AST[] cols = ast.args[1].args;
      if (cols != null && col >= 0 && col < cols.length)
        return cols[col].intValue;
    }
    /* default flags by column data type */
    switch (type) {
      case Variant.BYTE:
      case Variant.SHORT:
      case Variant.INT:
      case Variant.LONG:
      case Variant.FLOAT:
      case Variant.DOUBLE:
      case Variant.BIGDECIMAL:
        return 25;
      case Variant.STRING:
        return 41;
      default:
        return 9;
    }
  }

  public final AST execute(State state) {
    Object monitor = model.connection.getRoMonitor();
    if (state.contextObject != monitor)
      state.releaseResources();
    if (monitor != null) {
      synchronized (monitor) {
        return executeLocked(state);
      }
    }
    else
      return executeLocked(state);
  }

  private final AST executeLocked(State state) {
    boolean impliedActivate = false;
    TxException pending = null;
    // Row-lock waits are retried unless the isolation level is 8.
    boolean lockWaitRetry = (connection.getTxIsolation() != 8);
    String sql = state.sql;
    AST ast = state.ast;
    planner.tableManager = state.model;
    if (BConnection.isLogging()) {
      AST[] params = QueryEngine.paramNodes(ast);
      if (params != null) {
        for (int i = 0; i < params.length; i++)
          SqlLog.logSet(state, i, params[i].variant);
      }
      SqlLog.logExecute(state);
    }
    // A row-lock timeout leaves pending set, and lockRow then waits outside the connection lock
    // before the loop runs the statement again. A deadlock rolls back and clears impliedActivate
    // so finally skips deactivation, then rethrows like any other error.
    do {
      synchronized (connection) {
        pending = null;
        if (sql != null) {
          // prepare may re-parse; the tree is marked active for this run and finally marks it
          // inactive again.
          ast = prepare(state);
          model.setActive(ast, true);
          impliedActivate = true;
        }
        ast = planner.bindParameters(ast, sql);
        try {
          model.execute(state);
          if (BConnection.isLogging())
            SqlLog.logExecuteResult(state);
        }
        catch (TxException txe) {
          /* error 6026: wait for the locked row and retry; error 6028: roll back */
          if (lockWaitRetry && txe.getErrorCode() == TxException.ROW_LOCK_TIMEOUT)
            pending = txe;
          if (txe.getErrorCode() == TxException.DEADLOCK) {
            impliedActivate = false;
            connection.rollback();
          }
          if (pending == null)
            throw txe;
        }
        finally {
          if (impliedActivate)
            model.setActive(ast, false);
        }
      }
      if (pending != null)
        model.connection.lockRow(pending);
    } while (pending != null);
    return ast;
  }

  public static final void setParameter(State state, int param, Variant value) {
    AST[] params = paramNodes(state.ast);
    // Indexes are zero-based, so param equal to the count, such as 3 of 3, throws.
    if (params == null || params.length <= param || param < 0)
      QueryError.throwNoSuchParameter();
    // A null value resets every parameter to unassigned null, not just the one at param.
    if (value == null) {
      for (int i = 0; i < params.length; i++)
        params[i].variant.setUnassignedNull();
    } else
      params[param].variant.setVariant(value);
  }

  public final Variant getParameterValue(AST ast, int index) {
    if (planner == null)
      return null;
    return variantAt(ast, index);
  }

  static final Variant variantAt(AST ast, int index) {
    AST[] params = paramNodes(ast);
    if (params == null || params.length <= index || index < 0)
      return null;
    return params[index].variant;
  }

  static final AST[] paramNodes(AST ast) {
    int argIndex = -1;
    // Any tag not listed has no parameter list, so callers get null.
    switch (ast.tag) {
      case 61:
        argIndex = 6;
        break;
      case 62:
      case 63:
        argIndex = 3;
        break;
      case 64:
        argIndex = 2;
        break;
    }
    if (argIndex >= 0 && ast.args[argIndex] != null)
      return ast.args[argIndex].args;
    else
      return null;
  }

  private final AST prepare(State state) {
    AST ast = state.ast;
    // The tree comes back unchanged unless the context says it must be rebuilt. parse re-enters
    // monitors that executeLocked already holds, which Java's reentrant locks allow.
    if (!QueryContext.needsPrepare(ast))
      return ast;
    state.model.releaseUnused();
    AST[] oldParams = paramNodes(ast);
    ast = parse(state);
    state.ast = ast;
    AST[] newParams = paramNodes(ast);
    /* copy the old parameter values into the newly parsed parameters
     */
    if (newParams != null) {
      // Values carry over by position, so bound parameters survive the re-parse.
      for (int i = 0; i < newParams.length; i++)
        newParams[i].variant.setVariant(oldParams[i].variant);
    }
    return ast;
  }

  public static final PatternMatch createPatternMatch(int position, String pattern, char escape) throws QueryError {
    PatternMatch result = new PatternMatch();
    result.setPattern(pattern);
    result.setEscapeChar(escape);
    result.setMultiChar('%');
    result.setSingleChar('_');
    // validate gives the offset of the first bad character, or -1 if there is none. The reported
    // position adds the pattern's start, so offset 3 in a pattern starting at 40 reports 43.
    int pos = result.validate();
    if (pos > -1)
      QueryError.throwInvalidLikePattern(position + pos);
    return result;
  }

}
