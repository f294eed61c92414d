package componente;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Acesso a um banco de dados Firebird com um usuário e uma senha.
 *
 */
public class Acesso {

    /**
     * O banco como o Jaybird o recebe depois de "jdbc:firebirdsql:", por exemplo
     * localhost:/var/lib/firebird/3.0/data/banco.fdb.
     */
    private final String banco;
    private String usuario;
    private String senha;

    /**
     * @param banco o banco, como em localhost:/var/lib/firebird/3.0/data/banco.fdb.
     * @param usuario o usuário do Firebird.
     * @param senha a senha do usuário.
     */
    public Acesso(String banco, String usuario, String senha) {
        this.banco = banco;
        this.usuario = usuario;
        this.senha = senha;
    }

    /**
     * Troca o usuário e a senha com que as próximas transações se conectam.
     */
    public void alterarLogin(String usuario, String senha) {
        this.usuario = usuario;
        this.senha = senha;
    }

    /**
     * @return uma nova conexão ao banco, em WIN1252 e sem auto-commit: uma transação que o chamador
     * confirma com commit e fecha.
     * @throws SQLException caso ocorra algum erro.
     */
    public Connection novaTransacao() throws SQLException {
        Properties propriedades = new Properties();
        propriedades.setProperty("user", usuario);
        propriedades.setProperty("password", senha);
        propriedades.setProperty("encoding", "WIN1252");
        Connection c = DriverManager.getConnection("jdbc:firebirdsql:" + banco, propriedades);
        c.setAutoCommit(false);
        return c;
    }

    /**
     * @return um novo acesso ao mesmo banco, com o mesmo login, que pode trocá-lo sem mudar este.
     */
    @Override
    public Acesso clone() {
        return new Acesso(banco, usuario, senha);
    }

    /**
     * @return o primeiro campo da primeira linha da consulta, ou 0 quando ela não traz linhas.
     * @throws SQLException caso ocorra algum erro.
     */
    public int getPrimeiroValorInt(Connection c, String sql) throws SQLException {
        try (Statement stm = c.createStatement();
                ResultSet rs = stm.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * @return se a tabela tem o campo, lido de RDB$RELATION_FIELDS numa transação própria.
     * @throws SQLException caso ocorra algum erro.
     */
    public boolean campoExiste(String tabela, String campo) throws SQLException {
        String sql = "SELECT 1 FROM RDB$RELATION_FIELDS\n"
                + "WHERE RDB$RELATION_NAME = ?\n"
                + "AND RDB$FIELD_NAME = ?";
        try (Connection c = novaTransacao();
                PreparedStatement stm = c.prepareStatement(sql)) {
            stm.setString(1, tabela);
            stm.setString(2, campo);
            try (ResultSet rs = stm.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Executa o comando na transação c, sem confirmá-la.
     *
     * @return a quantidade de linhas alteradas.
     * @throws SQLException caso ocorra algum erro.
     */
    public int executarUpdate(Connection c, String sql) throws SQLException {
        try (Statement stm = c.createStatement()) {
            return stm.executeUpdate(sql);
        }
    }
}
