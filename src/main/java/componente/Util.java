package componente;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Funções de uso geral.
 *
 */
public class Util {

    /**
     * @param recurso o caminho do recurso no classpath, como /comum/basedados/sql/arquivo.sql.
     * @param classe a classe por onde o recurso é buscado.
     * @return o texto do recurso, lido em UTF-8.
     * @throws IOException caso o recurso não exista ou não possa ser lido.
     */
    public static String lerTxt(String recurso, Class<?> classe) throws IOException {
        InputStream entrada = classe.getResourceAsStream(recurso);
        if (entrada == null) {
            throw new FileNotFoundException(recurso);
        }
        try (Reader leitor = new InputStreamReader(entrada, StandardCharsets.UTF_8)) {
            StringBuilder texto = new StringBuilder();
            char[] bloco = new char[8192];
            int lidos;
            while ((lidos = leitor.read(bloco)) != -1) {
                texto.append(bloco, 0, lidos);
            }
            return texto.toString();
        }
    }

    /**
     * Executa os comandos do script, cada um terminado por ';' (um ';' entre aspas simples não
     * termina o comando), numa nova transação do acesso, e a confirma. Se um comando falhar, nenhum
     * é confirmado.
     *
     * @param reservado sem efeito: todas as chamadas passam false.
     * @throws SQLException caso ocorra algum erro.
     */
    public static void executarSQLbdLote(Acesso acesso, String script, boolean reservado) throws SQLException {
        try (Connection c = acesso.novaTransacao();
                Statement stm = c.createStatement()) {
            StringBuilder comando = new StringBuilder();
            boolean entreAspas = false;
            for (char ch : (script + ";").toCharArray()) {
                if (ch == '\'') {
                    entreAspas = !entreAspas;
                }
                if (ch != ';' || entreAspas) {
                    comando.append(ch);
                } else {
                    if (!comando.toString().trim().isEmpty()) {
                        stm.execute(comando.toString());
                    }
                    comando.setLength(0);
                }
            }
            c.commit();
        }
    }

    /**
     * @return o texto como literal SQL entre aspas simples, com as aspas internas dobradas, ou NULL
     * quando o texto é nulo.
     */
    public static String quotarStr(String texto) {
        return texto == null ? "NULL" : "'" + texto.replace("'", "''") + "'";
    }
}
