/*
 * Runs AtualizadorBanco.atualizar on fresh databases and checks the stored counter in
 * ATUALIZACAO_BANCO. A second run starts from that count, and a failure leaves the count at the
 * last update that succeeded.
 */
package comum.basedados;

import static comum.basedados.BancoTeste.consultar;
import static comum.basedados.BancoTeste.executar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import componente.Acesso;

import java.sql.SQLException;

import org.junit.Before;
import org.junit.Test;

public class AtualizadorBancoTest {

    private Acesso acesso;

    @Before
    public void criarBanco() throws Exception {
        acesso = BancoTeste.criarBanco();
    }

    private int atualizar() throws Exception {
        return AtualizadorBanco.atualizar(acesso, new Atualizacoes2023(acesso).atualizacoes);
    }

    private String quantidade() throws SQLException {
        return consultar(acesso, "SELECT QUANTIDADE FROM ATUALIZACAO_BANCO WHERE ANO = ?", AtualizadorBanco.ANO);
    }

    @Test
    public void aplicaAsQuatorzeUmaVez() throws Exception {
        executar(acesso, "INSERT INTO USUARIO_SYSDBA (SENHA) VALUES (?)", BancoTeste.SENHA_SYSDBA);

        assertEquals(14, atualizar());
        assertEquals("14", quantidade());
        // The loop starts at the stored 14, so nothing runs again.
        assertEquals(0, atualizar());
        assertEquals("14", quantidade());
    }

    @Test
    public void senhaDoSysdbaErradaInterrompeEAAtualizacaoRepeteNaProximaVez() throws Exception {
        executar(acesso, "INSERT INTO USUARIO_SYSDBA (SENHA) VALUES (?)", "errada");
        try {
            atualizar();
            fail("a sexta atualização entra como SYSDBA com a senha errada");
        } catch (SQLException erro) {
            // esperado
        }
        // Updates 1 to 5 were committed one by one. The MES_REFERENCIA column that update 6 adds
        // is absent.
        assertEquals("5", quantidade());
        assertFalse(acesso.campoExiste("CONTABIL_PREVISAO_DESPESA", "MES_REFERENCIA"));

        executar(acesso, "UPDATE USUARIO_SYSDBA SET SENHA = ?", BancoTeste.SENHA_SYSDBA);
        // The run restarts at update 6 and applies 6 to 14: 14 − 5 = 9.
        assertEquals(9, atualizar());
        assertEquals("14", quantidade());
    }
}
