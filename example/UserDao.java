/*
 * Looks up users rows by username through a raw JDBC Statement, returning the open ResultSet, and
 * by id through a JdbcTemplate and row mapper, each joining its argument into the SQL text.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

public class UserDao {
    private Connection conn;
    private JdbcTemplate jdbcTemplate;
    private RowMapper<User> mapper;

    public ResultSet findByUsername(String username) throws Exception {
        String sql = "SELECT * FROM users WHERE username = '" + username + "'";
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        return rs;
    }

    public List<User> findById(String id) {
        return jdbcTemplate.query("SELECT * FROM users WHERE id = " + id, mapper);
    }
}
