/*
 * Tests each 2023 update on a fresh database by calling its atualizar() directly from the array,
 * so AtualizadorBanco never runs and ATUALIZACAO_BANCO is never written. A test that lists one
 * number twice, such as aplicar(1, 1), expects the state after a repeated run to match a single
 * run. Expected values are text from BancoTeste.consultar: rows joined by a newline, fields by
 * '|', and a null field shown as "null".
 */
package comum.basedados;

import static comum.basedados.BancoTeste.consultar;
import static comum.basedados.BancoTeste.executar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import componente.Acesso;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

/**
 * Cada atualização num banco novo, pelo vetor de Atualizacoes2023, com a senha do SYSDBA gravada.
 *
 */
public class Atualizacoes2023Test {

    private Acesso acesso;
    private Atualizacao[] atualizacoes;

    @Before
    public void criarBanco() throws Exception {
        acesso = BancoTeste.criarBanco();
        // The password is stored first, so DlgSysdbaFirebird.getSysdbaPassword finds it in
        // USUARIO_SYSDBA and never opens its dialog during these tests.
        executar(acesso, "INSERT INTO USUARIO_SYSDBA (SENHA) VALUES (?)", BancoTeste.SENHA_SYSDBA);
        // The array is built from this test's acesso, so every update runs against the database
        // just created.
        atualizacoes = new Atualizacoes2023(acesso).atualizacoes;
    }

    /**
     * Aplica, na ordem dada, as atualizações de números (de 1 a 14) dados.
     */
    private void aplicar(int... numeros) throws Exception {
        for (int numero : numeros) {
            // The update is called without any counter, so the same update can run again, as in
            // aplicar(2, 2).
            atualizacoes[numero - 1].atualizar();
        }
    }

    @Test
    public void atualizacao1CriaOGeneratorQueFalta() throws Exception {
        aplicar(1, 1);
        // Exactly one generator row is expected after two runs, so the second run must neither
        // fail nor create a duplicate.
        assertEquals("1", consultar(acesso, "SELECT COUNT(1) FROM RDB$GENERATORS WHERE RDB$GENERATOR_NAME = ?", "GEN_CONTABIL_DECRETO"));
    }

    @Test
    public void atualizacao2CarregaAsNaturezasDe2023UmaVez() throws Exception {
        aplicar(2, 2);
        // After two runs the counts stay at 6 revenue and 5 expense natures, the counts a single
        // load gives.
        assertEquals("6", consultar(acesso, "SELECT COUNT(1) FROM CONTABIL_NAT_REC_SICONFI WHERE ID_EXERCICIO = ?", 2023));
        assertEquals("5", consultar(acesso, "SELECT COUNT(1) FROM CONTABIL_NAT_DES_SICONFI WHERE ID_EXERCICIO = ?", 2023));
        assertEquals("Transferências Correntes", consultar(acesso, "SELECT NOME FROM CONTABIL_NAT_REC_SICONFI WHERE ID_RECEITA = ?", "17000000"));
    }

    @Test
    public void atualizacao3PreencheAFonteSoDeRecursoAtivoDeNivel1ou2() throws Exception {
        String recurso = "INSERT INTO CONTABIL_RECURSO (ID_RECURSO, NIVEL, IS_ATIVO, FONTE_RECURSO_SICONFI) VALUES (?, ?, ?, ?)";
        // This resource has level 2 and a null IS_ATIVO, and the expected result still fills its
        // fichas, so a null is treated like an active resource.
        executar(acesso, recurso, "0110000", 2, null, "1500000");
        executar(acesso, recurso, "0120000", 1, "N", "1600000");
        String ficha = "INSERT INTO CONTABIL_FICHA_RECEITA (ID_FICHA, ID_EXERCICIO, ID_ORGAO, ID_APLICACAO) VALUES (?, ?, ?, ?)";
        executar(acesso, ficha, 1, 2023, 1, "0110000");
        executar(acesso, ficha, 2, 2023, 1, "0120000");
        // Ficha 3 uses the active resource but belongs to 2022.
        executar(acesso, ficha, 3, 2022, 1, "0110000");

        aplicar(3);
        // Only ficha 1 gets 1500000: ficha 2 points to a resource marked 'N', and ficha 3 is
        // outside 2023.
        assertEquals("1|1500000\n2|null\n3|null",
                consultar(acesso, "SELECT ID_FICHA, FONTE_RECURSO_SICONFI FROM CONTABIL_FICHA_RECEITA ORDER BY ID_FICHA"));
    }

    @Test
    public void atualizacao4InsereANaturezaComOProximoId() throws Exception {
        // Update 2 runs first and leaves ids 1 to 6, so the new nature is expected to get id 7.
        aplicar(2, 4);
        assertEquals("7|2023", consultar(acesso, "SELECT ID_REGRECEITA, ID_EXERCICIO FROM CONTABIL_NAT_REC_SICONFI WHERE ID_RECEITA = ?", "12199911"));
    }

    @Test
    public void atualizacao5InsereAsDuasNaturezas() throws Exception {
        aplicar(2, 5);
        // Only ids above the 6 left by update 2 are listed, and the two new natures come out as 7
        // and 8.
        assertEquals("7|13210101\n8|19999921",
                consultar(acesso, "SELECT ID_REGRECEITA, ID_RECEITA FROM CONTABIL_NAT_REC_SICONFI WHERE ID_REGRECEITA > ? ORDER BY 1", 6));
    }

    /**
     * Uma previsão FOD de 2023 do mês 7, com a ficha 10 e o seu lançamento no diário; e uma sem
     * ficha.
     */
    private void criarPrevisaoFod() throws Exception {
        executar(acesso, "INSERT INTO CONTABIL_PLANO_CONTA (ID_REGPLANO, ID_PLANO, NATUREZA) VALUES (?, ?, ?)", 1, "522120101", "D");
        executar(acesso, "INSERT INTO CONTABIL_PLANO_CONTA (ID_REGPLANO, ID_PLANO, NATUREZA) VALUES (?, ?, ?)", 2, "622110000", "C");
        executar(acesso, "INSERT INTO CONTABIL_FICHA_DESPESA (ID_FICHA, ID_ORGAO, ID_EXERCICIO, TIPO_FICHA, VL_ORCADA) VALUES (?, ?, ?, ?, ?)",
                10, 1, 2023, "O", new BigDecimal("200.00"));
        String previsao = "INSERT INTO CONTABIL_PREVISAO_DESPESA (ID_PREVISAO, TIPO_PREVISAO, ESPECIE, ID_EXERCICIO, ID_ORGAO, ID_FICHA, MES, VALOR) VALUES (?, 'FOD', 'I', ?, ?, ?, ?, ?)";
        executar(acesso, previsao, 1, 2023, 1, 10, 7, new BigDecimal("100.00"));
        // Previsão 2 points to ficha 99, which is never inserted, so it has no ficha and no diary
        // entry.
        executar(acesso, previsao, 2, 2023, 1, 99, 7, new BigDecimal("100.00"));
        executar(acesso, "INSERT INTO CONTABIL_DIARIO (ID_ORGAO, ID_EXERCICIO, TIPO, ID_LANCTO, ID_DEVEDORA, ID_CREDORA, VALOR, ID_FICHA, ID_EXERCICIO_FICHA, ID_APLICACAO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                1, 2023, "FOD", 1, 1, 2, new BigDecimal("100.00"), 10, 2023, "0211000123");
    }

    private String cronograma() throws Exception {
        return consultar(acesso, "SELECT MES_LANCTO, ID_APLICACAO FROM AUDESP_CRONOGRAMA_DESEN");
    }

    @Test
    public void atualizacao6CriaOCampoEAViewDoCronograma() throws Exception {
        criarPrevisaoFod();
        aplicar(6);
        assertTrue(acesso.campoExiste("CONTABIL_PREVISAO_DESPESA", "MES_REFERENCIA"));
        // One line is expected, from previsão 1 in month 7; the previsão without a ficha adds no
        // row to the view.
        assertEquals("7|11012", cronograma());
    }

    @Test
    public void atualizacao7CriaAViewDaConcessaoDeAdiantamento() throws Exception {
        executar(acesso, "INSERT INTO CONTABIL_PLANO_CONTA (ID_REGPLANO, ID_PLANO) VALUES (?, ?)", 1, "113110100");
        executar(acesso, "INSERT INTO CONTABIL_PLANO_CONTA (ID_REGPLANO, ID_PLANO) VALUES (?, ?)", 2, "111110000");
        executar(acesso, "INSERT INTO CONTABIL_ABERTURA (ID_ABERTURA, ID_ORGAO, ID_EXERCICIO, ANO, ID_EMPENHO, DATA_PAGTO) VALUES (?, ?, ?, ?, ?, ?)",
                5, 1, 2023, 2022, 77, java.sql.Date.valueOf("2023-02-15"));
        // The diary row links to abertura 5 through ID_LANCTO 5 and has MES 3.
        executar(acesso, "INSERT INTO CONTABIL_DIARIO (ID_ORGAO, ID_EXERCICIO, TIPO, ID_LANCTO, ID_DEVEDORA, ID_CREDORA, VALOR, MES) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                1, 2023, "ABE", 5, 1, 2, new BigDecimal("50.00"), 3);

        aplicar(7);
        // The view is expected to report MES 0 even though the diary row says 3. It takes the
        // empenho year 2022 from the abertura's ANO, not from ID_EXERCICIO.
        assertEquals("77|2023-02-15|0|D|D|2022", consultar(acesso,
                "SELECT ID_EMPENHO, DT_PAGTO, MES, NATUREZA_DEBITO, NATUREZA_CREDITO, ID_EXERCICIO_EMP FROM AUDESP_CONCESSAO_ADIANTAMENTO"));
    }

    @Test
    public void atualizacao8PassaOMesDaPrevisaoFodParaMesReferencia() throws Exception {
        criarPrevisaoFod();
        // Update 6 first adds MES_REFERENCIA. After update 8 runs twice, previsão 1 has MES 1 and
        // MES_REFERENCIA 7, so the second run did not shift it again. Previsão 2, with no ficha,
        // keeps MES 7 and a null reference.
        aplicar(6, 8, 8);
        assertEquals("1|1|7\n2|7|null", consultar(acesso, "SELECT ID_PREVISAO, MES, MES_REFERENCIA FROM CONTABIL_PREVISAO_DESPESA ORDER BY 1"));
    }

    @Test
    public void atualizacao9CarregaOSiconfiDe2023UmaVez() throws Exception {
        aplicar(9, 9);
        assertEquals("6", consultar(acesso, "SELECT COUNT(1) FROM CONTABIL_SICONFI WHERE ID_EXERCICIO = ?", 2023));
    }

    @Test
    public void atualizacao10FazOCronogramaLerMesReferencia() throws Exception {
        criarPrevisaoFod();
        aplicar(6, 8, 10);
        // Update 8 has already moved month 7 into MES_REFERENCIA, so the unchanged "7" shows that
        // the view now reads that field.
        assertEquals("7|11012", cronograma());
    }

    @Test
    public void atualizacao11RefazAsPrevisoesFodDosOrgaosNaNovaEstrutura() throws Exception {
        // MES_REFERENCIA must exist before the inserts below name it.
        aplicar(6);
        executar(acesso, "INSERT INTO CONTABIL_ORGAO (ID_ORGAO) VALUES (?)", 1);
        executar(acesso, "INSERT INTO CONTABIL_ORGAO (ID_ORGAO) VALUES (?)", 2);
        String ficha = "INSERT INTO CONTABIL_FICHA_DESPESA (ID_FICHA, ID_ORGAO, ID_EXERCICIO, TIPO_FICHA, VL_ORCADA) VALUES (?, ?, 2023, 'O', ?)";
        executar(acesso, ficha, 10, 1, new BigDecimal("200.00"));
        executar(acesso, ficha, 20, 2, new BigDecimal("300.00"));
        String previsao = "INSERT INTO CONTABIL_PREVISAO_DESPESA (ID_PREVISAO, TIPO_PREVISAO, ESPECIE, ID_EXERCICIO, ID_ORGAO, ID_FICHA, MES, MES_REFERENCIA, VALOR) VALUES (?, 'FOD', 'I', 2023, ?, ?, ?, ?, ?)";
        executar(acesso, previsao, 1, 1, 10, 1, "3", new BigDecimal("50.00"));
        // Órgão 2 has no CONTABIL_PROGRAMACAO_FINANCEIRA rows, and the expected output keeps its
        // previsão unchanged.
        executar(acesso, previsao, 2, 2, 20, 4, null, new BigDecimal("30.00"));
        for (int mes = 1; mes <= 12; mes++) {
            executar(acesso, "INSERT INTO CONTABIL_PROGRAMACAO_FINANCEIRA (ID_ORGAO, ID_EXERCICIO, TIPO, MES, VALOR) VALUES (?, 2023, 'D', ?, ?)",
                    1, mes, new BigDecimal("8.3333"));
        }

        // For órgão 1, the single previsão of 50.00 is expected to become twelve rows of ficha 10,
        // one for each MES_REFERENCIA from 1 to 12.
        aplicar(11);
        StringBuilder esperado = new StringBuilder();
        for (int mes = 1; mes <= 12; mes++) {
            // Months 1 to 11 get 16.67 and month 12 gets 16.63: 11 × 16.67 = 183.37, and 183.37 +
            // 16.63 = 200.00, which is the ficha's VL_ORCADA.
            esperado.append("1|10|1|").append(mes).append(mes < 12 ? "|16.67\n" : "|16.63\n");
        }
        esperado.append("2|20|4|null|30.00");
        // MES_REFERENCIA holds text, as the "3" inserted above shows, so the cast sorts the months
        // as 1, 2, … 12 rather than "1", "10", "11", "12", "2".
        assertEquals(esperado.toString(), consultar(acesso, "SELECT ID_ORGAO, ID_FICHA, MES, MES_REFERENCIA, VALOR FROM CONTABIL_PREVISAO_DESPESA "
                + "WHERE TIPO_PREVISAO = 'FOD' ORDER BY ID_ORGAO, CAST(MES_REFERENCIA AS INTEGER)"));
    }

    @Test
    public void atualizacao12CriaOCampoLeiProcesso() throws Exception {
        aplicar(12);
        assertTrue(acesso.campoExiste("LICITACAO_PROCESSO", "LEI_PROCESSO"));
    }

    @Test
    public void atualizacao13RecriaOTriggerQueRegistraAExclusaoComOAdmin() throws Exception {
        // The ADMIN user gets ID_USUARIO 1, the value the logged row is expected to carry even
        // though the connection logs in as SYSDBA.
        executar(acesso, "INSERT INTO USUARIO (ID_USUARIO, LOGIN) VALUES (?, ?)", 1, "ADMIN");
        aplicar(13, 13);
        // The ficha is inserted after the trigger exists, yet one log row is expected, so only the
        // delete is logged.
        executar(acesso, "INSERT INTO CONTABIL_FICHA_EXTRA (ID_EXERCICIO, ID_EXTRA, ID_ORGAO, NOME, TIPO_FICHA) VALUES (?, ?, ?, ?, ?)",
                2023, 5, 1, "Retenção de INSS", "E");
        executar(acesso, "DELETE FROM CONTABIL_FICHA_EXTRA");

        // OPERACAO 2 marks the delete, and ID holds the key columns as XML elements.
        assertEquals("CONTABIL_FICHA_EXTRA|2|1|<pk><ID_EXERCICIO>2023</ID_EXERCICIO><ID_EXTRA>5</ID_EXTRA><ID_ORGAO>1</ID_ORGAO><TIPO_FICHA>E</TIPO_FICHA></pk>",
                consultar(acesso, "SELECT ALVO, OPERACAO, ID_USUARIO, ID FROM USUARIO_ROTINA"));
        // ANTES keeps the deleted row's fields. The null ID_TITULO appears as an empty element.
        assertTrue(consultar(acesso, "SELECT ANTES FROM USUARIO_ROTINA").contains("<NOME>Retenção de INSS</NOME><ID_TITULO/>"));
    }

    @Test
    public void atualizacao14CarregaO2024ERecarregaOSiconfi() throws Exception {
        aplicar(14, 14);
        // RDB$DATABASE has a single row, so the three subquery counts come back on one line.
        assertEquals("5|5|6", consultar(acesso, "SELECT "
                + "(SELECT COUNT(1) FROM CONTABIL_NAT_REC_SICONFI WHERE ID_EXERCICIO = 2024), "
                + "(SELECT COUNT(1) FROM CONTABIL_NAT_DES_SICONFI WHERE ID_EXERCICIO = 2024), "
                + "(SELECT COUNT(1) FROM CONTABIL_SICONFI WHERE ID_EXERCICIO = 2024) FROM RDB$DATABASE"));
    }
}
