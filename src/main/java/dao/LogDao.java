package dao;

/**
 * Access to the "logs" table. Inserts (dbtask.InsertTask) and the paged and filtered reads run as
 * blocks on {@link LogDaoImpl#db}.
 */
public interface LogDao {
    int getTotalCount();
}
