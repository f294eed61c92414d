/*
 * Creates throwaway databases by sending isql-fb a CREATE DATABASE followed by the project's
 * schema script. It also offers two helpers, executar and consultar, that run one parameterized
 * statement each in their own committed transaction, so each call sees what earlier calls
 * committed.
 */
package comum.basedados;

import static org.junit.Assert.assertEquals;

import componente.Acesso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Bancos novos criados de src/main/sql/CREATE_BANCO.sql com o isql-fb, no Firebird de localhost,
 * como SYSDBA (Legacy_Auth, senha masterkey).
 *
 */
public class BancoTeste {

    public static final String SENHA_SYSDBA = "masterkey";

    /**
     * @return o acesso, como SYSDBA, a um banco novo em /tmp, apagado ao fim dos testes.
     */
    public static Acesso criarBanco() throws Exception {
        // The nanoTime suffix gives each test its own file, and deleteOnExit removes it when the
        // JVM ends.
        File arquivo = new File("/tmp/atualizacoes2023-" + System.nanoTime() + ".fdb");
        arquivo.deleteOnExit();
        String banco = "localhost:" + arquivo.getPath();
        // -bail stops isql at the first failing statement, so a broken schema shows up as a
        // nonzero exit code. Merging stderr keeps a single pipe to drain.
        Process isql = new ProcessBuilder("isql-fb", "-q", "-bail", "-user", "SYSDBA", "-password", SENHA_SYSDBA)
                .redirectErrorStream(true).start();
        // Closing isql's standard input ends its script, so isql exits after the two commands.
        try (OutputStream entrada = isql.getOutputStream()) {
            entrada.write(("CREATE DATABASE '" + banco + "' DEFAULT CHARACTER SET WIN1252;\n"
                    + "INPUT 'src/main/sql/CREATE_BANCO.sql';\n").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so isql cannot block on a full pipe.
        try (InputStream leitura = isql.getInputStream()) {
            int b;
            while ((b = leitura.read()) != -1) {
                saida.write(b);
            }
        }
        // The captured isql output becomes the failure message when the exit code is not 0.
        assertEquals(saida.toString("UTF-8"), 0, isql.waitFor());
        return new Acesso(banco, "SYSDBA", SENHA_SYSDBA);
    }

    /**
     * Executa o comando com os valores dados e o confirma.
     */
    public static void executar(Acesso acesso, String sql, Object... valores) throws SQLException {
        try (Connection c = acesso.novaTransacao();
                PreparedStatement stm = preparar(c, sql, valores)) {
            stm.executeUpdate();
            c.commit();
        }
    }

    /**
     * @return as linhas da consulta, uma por linha de texto, com os campos separados por '|'.
     */
    public static String consultar(Acesso acesso, String sql, Object... valores) throws SQLException {
        try (Connection c = acesso.novaTransacao();
                PreparedStatement stm = preparar(c, sql, valores);
                ResultSet rs = stm.executeQuery()) {
            StringBuilder linhas = new StringBuilder();
            while (rs.next()) {
                // A newline goes only between rows, so a query with no rows returns "".
                linhas.append(linhas.length() > 0 ? "\n" : "");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    linhas.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
            }
            return linhas.toString();
        }
    }

    private static PreparedStatement preparar(Connection c, String sql, Object... valores) throws SQLException {
        PreparedStatement stm = c.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++) {
            // JDBC parameters are 1-based, so value i binds to placeholder i + 1.
            stm.setObject(i + 1, valores[i]);
        }
        return stm;
    }
}
