/*
 * Builds the list of 2023 database migrations as anonymous Atualizacao objects, each holding its
 * own atualizar body and capturing the Acesso given to the constructor. Each body opens its own
 * transactions from that Acesso and commits what it changes. Most bodies first check whether the
 * change is already present (a generator probe, a column check, a row count, a trigger lookup) and
 * skip it if so. Entries that alter tables, views or triggers read the sysdba password on a short
 * transaction, log a clone of the Acesso in as sysdba, and run the DDL on that clone. Later
 * entries rely on earlier ones: the MES_REFERENCIA column must exist before the FOD update, the
 * second view version and the FOD rebuild use it.
 */
package comum.basedados;

import componente.Acesso;
import componente.Util;

import eddydata.usuario.v2.DlgSysdbaFirebird;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;

import org.firebirdsql.jdbc.FBSQLException;

/**
 * Atualizações/modificações realizadas no banco de dados em 2023
 *
 */
public class Atualizacoes2023 {

    /**
     * O vetor de atualizações.
     */
    Atualizacao atualizacoes[];

    /**
     * @param acesso o acesso ao banco de dados.
     * @throws SQLException caso ocorra algum erro.
     */
    static void atualizarPermissoes(Acesso acesso) throws SQLException {
        atualizarPermissoes(acesso);
    }

    /**
     * Only fills the atualizacoes array; no SQL runs here. Each entry's atualizar runs later
     * against the acesso captured at construction, and the entries sit in the array in the order
     * written below.
     */
    public Atualizacoes2023(Acesso acesso) {
        // Criar um vetor com todas as atualizações realizadas durante o ano
        atualizacoes = new Atualizacao[]{

            // Criação da GEN_CONTABIL_DECRETO
            new Atualizacao() {
                // Creates the generator only when probing it fails with Firebird's "not defined"
                // error, so running it again leaves an existing generator and its value untouched.
                @Override
                protected void atualizar() throws Exception {
                    String generator = "GEN_CONTABIL_DECRETO";
                    // GEN_ID with increment 0 returns the current value without advancing it, so
                    // the probe changes nothing when the generator already exists.
                    String queryEncontra = "SELECT GEN_ID(%s, 0) FROM RDB$DATABASE;";
                    String queryCreate = "CREATE GENERATOR %s;";
                    Connection c = acesso.novaTransacao();
                    try {
                        boolean deveCriarGenerator = false;
                        final String generatorErrMsg = "generator GEN_CONTABIL_DECRETO is not defined";

                        // The probe runs on its own transaction, closed in the finally whether or
                        // not it failed, so c is used only for the CREATE.
                        Connection cTemp = acesso.novaTransacao();
                        try {
                            cTemp.createStatement().execute(String.format(queryEncontra, generator));
                        } catch (FBSQLException erro) {
                            // Only this message means the generator is missing. Any other
                            // FBSQLException is rethrown, and the outer finally closes c without a
                            // commit. Other SQLException types are not caught here at all.
                            if (erro.getMessage().contains(generatorErrMsg)) {
                                deveCriarGenerator = true;
                            } else {
                                throw erro;
                            }
                        } finally {
                            cTemp.close();
                        }

                        if (deveCriarGenerator) {
                            // The DDL runs and is committed only on the path where the probe
                            // reported the generator as missing.
                            c.createStatement().executeUpdate(String.format(queryCreate, generator));
                            c.commit();
                        }
                    } finally {
                        c.close();
                    }
                }
            },

            // Inserir naturezas e despesas do Siconfi de 2023
            new Atualizacao() {
                // Loads the 2023 revenue natures and, when the table has no 2023 rows yet, the
                // 2023 expense natures, both from SQL scripts.
                @Override
                protected void atualizar() throws Exception {
                    try (Connection c = acesso.novaTransacao()) {
                        String sql = Util.lerTxt("/comum/basedados/sql/INSERT_CONTABIL_NAT_REC_SICONFI_2023.sql", getClass());
                        // The script batch is handed acesso, not c, while the c.commit that
                        // follows covers only work done on c. This revenue script runs on every
                        // call; only the expense script below is guarded.
                        Util.executarSQLbdLote(acesso, sql, false);
                        c.commit();

                        sql = "SELECT COUNT(1) FROM CONTABIL_NAT_DES_SICONFI WHERE ID_EXERCICIO = 2023";
                        // A count of 0 is the only case that loads the expense script, so existing
                        // 2023 expense natures are never reloaded.
                        if (acesso.getPrimeiroValorInt(c, sql) == 0) {
                            sql = Util.lerTxt("/comum/basedados/sql/insertDespesasSiconfi2023.sql", getClass());
                            Util.executarSQLbdLote(acesso, sql, false);
                            c.commit();
                        }
                    }
                }
            },

            // Preenchimento dos campos da FONTE_RECURSO_SICONFI na tabela CONTABIL_FICHA_RECEITA
            new Atualizacao() {
                // Copies FONTE_RECURSO_SICONFI from CONTABIL_RECURSO onto each 2023 revenue ficha
                // that still lacks it, matching the ficha's ID_APLICACAO against ID_RECURSO.
                @Override
                protected void atualizar() throws Exception {
                    // Only 2023 rows whose FONTE_RECURSO_SICONFI is still null are selected, so a
                    // second run picks up only the fichas that had no match before.
                    final String sql = "SELECT "
                            + "ID_FICHA, ID_EXERCICIO, ID_ORGAO, ID_APLICACAO\n"
                            + "FROM CONTABIL_FICHA_RECEITA\n"
                            + "WHERE ID_EXERCICIO = 2023\n"
                            + "AND FONTE_RECURSO_SICONFI IS NULL";

                    try (Connection c = acesso.novaTransacao();
                            Statement stm = c.createStatement();
                            ResultSet rs = stm.executeQuery(sql);) {
                        while (rs.next()) {
                            // The ficha's ID_APLICACAO is quoted as a string literal. Only level 1
                            // or 2 resources count, and IS_ATIVO 'S' or null both count as active.
                            String sqlSiconfi = "SELECT FONTE_RECURSO_SICONFI\n"
                                    + "FROM CONTABIL_RECURSO\n"
                                    + "WHERE ID_RECURSO = " + Util.quotarStr(rs.getString("ID_APLICACAO")) + "\n"
                                    + "AND NIVEL IN (1, 2)"
                                    + "\nAND (IS_ATIVO = 'S' OR IS_ATIVO IS NULL)";
                            // Each lookup opens another statement on the same connection while the
                            // outer result set is still being read.
                            ResultSet rsSiconfi = c.createStatement().executeQuery(sqlSiconfi);

                            // Only the first matching row is used. With no match the ficha keeps
                            // its null source and is selected again on the next run.
                            if (rsSiconfi.next()) {
                                String sqlUpdate = "UPDATE CONTABIL_FICHA_RECEITA\n"
                                        + "SET FONTE_RECURSO_SICONFI = " + Util.quotarStr(rsSiconfi.getString(1)) + "\n"
                                        + "WHERE ID_FICHA = " + rs.getInt("ID_FICHA") + "\n"
                                        + "AND ID_EXERCICIO = " + rs.getInt("ID_EXERCICIO") + "\n"
                                        + "AND ID_ORGAO = " + rs.getInt("ID_ORGAO");
                                try (Statement stmUpdate = c.createStatement()) {
                                    stmUpdate.executeUpdate(sqlUpdate);
                                }
                            }
                            // Closing the lookup's statement also closes rsSiconfi, once per outer
                            // row, so statements do not pile up across the loop.
                            rsSiconfi.getStatement().close();
                        }
                        // All the updates of the loop are committed together, once, after the last
                        // ficha.
                        c.commit();
                    }
                }
            },

            // Inserir NATUREZA DE RECEITA 12199911
            new Atualizacao() {
                // Inserts natural revenue code 12199911 for 2023 at level 6, active.
                @Override
                protected void atualizar() throws Exception {
                    try (Connection c = acesso.novaTransacao();) {
                        // The new ID_REGRECEITA is computed by the subquery at insert time as the
                        // current MAX plus 1. On an empty table MAX is null, so the id would be
                        // null as well.
                        String sql = "insert into CONTABIL_NAT_REC_SICONFI (ID_REGRECEITA,id_receita,nome,nivel,ativo,id_exercicio)\n"
                                + "values ((SELECT max(ID_REGRECEITA) + 1 FROM CONTABIL_NAT_REC_SICONFI),'12199911','Demais Contribuições Sociais Não Arrecadadas e Não Projetadas pela RFB - Principal',6,'S',2023)";
                        c.createStatement().executeUpdate(sql);
                        c.commit();
                    }

                }
            },

            // Inserir NATUREZAS DE RECEITA 13210101 e 19999921
            new Atualizacao() {
                // Inserts natural revenue codes 13210101 and 19999921 for 2023, each committed
                // right after its insert.
                @Override
                protected void atualizar() throws Exception {
                    try (Connection c = acesso.novaTransacao();) {
                        String sql = "insert into CONTABIL_NAT_REC_SICONFI (ID_REGRECEITA,id_receita,nome,nivel,ativo,id_exercicio)\n"
                                + "values ((SELECT max(ID_REGRECEITA) + 1 FROM CONTABIL_NAT_REC_SICONFI),'13210101','Remuneração de Depósitos Bancários - Principal',6,'S',2023)";
                        c.createStatement().executeUpdate(sql);
                        c.commit();
                        // This insert's MAX subquery already sees the row inserted just above, so
                        // the two codes get consecutive ids, for example 500 and 501 when the max
                        // was 499.
                        sql = "insert into CONTABIL_NAT_REC_SICONFI (ID_REGRECEITA,id_receita,nome,nivel,ativo,id_exercicio)\n"
                                + "values ((SELECT max(ID_REGRECEITA) + 1 FROM CONTABIL_NAT_REC_SICONFI),'19999921','Outras Receitas Não Arrecadadas e Não Projetadas pela RFB - Primárias - Principal',6,'S',2023)";
                        c.createStatement().executeUpdate(sql);
                        c.commit();
                    }

                }
            },

            // Inclusão do campo MES_REFERENCIA e alterar a view AUDESP_CRONOGRAMA_DESEN
            new Atualizacao() {
                // Adds the MES_REFERENCIA column to CONTABIL_PREVISAO_DESPESA when missing, then
                // redefines AUDESP_CRONOGRAMA_DESEN, with both statements run as sysdba.
                @Override
                protected void atualizar() throws Exception {
                    // The clone is taken before the sysdba login, so acesso itself keeps its
                    // normal login for the column check below.
                    Acesso aSysdba = acesso.clone();
                    Connection c = acesso.novaTransacao();
                    String sysdbaPassword;
                    try {
                        // The password is read on a short transaction that is closed before the
                        // sysdba login, whether or not the read succeeded.
                        sysdbaPassword = DlgSysdbaFirebird.getSysdbaPassword(acesso, c, null);
                    } finally {
                        c.close();
                    }
                    Conversao2008para2009.logarSysdba(aSysdba, sysdbaPassword);

                    c = aSysdba.novaTransacao();
                    try {
                        // The check goes through acesso, but the ALTER runs on the sysdba
                        // transaction. The column is added only when missing, so a rerun skips it.
                        if (!acesso.campoExiste("CONTABIL_PREVISAO_DESPESA", "MES_REFERENCIA")) {
                            String sql = "ALTER TABLE CONTABIL_PREVISAO_DESPESA "
                                    + "ADD MES_REFERENCIA VARCHAR(2)";

                            c.createStatement().executeUpdate(sql);
                            c.commit();
                        }

                        // MES_LANCTO picks the month by the first letter of D.TIPO. E takes the
                        // forecast date's month, else the empenho date's. R and P take the
                        // forecast date's month, else the journal date's. C takes the credit
                        // date's month and F takes PD.MES. Any other letter, or a null result,
                        // becomes 12. GRUPODESPESA maps the expense prefixes 31, 32, 33, 44, 45,
                        // 46 and 99 to 1, 2, 3, 4, 5, 6 and 9, and any other prefix to null.
                        // Journal rows of type GEN are excluded.
                        String sql = "CREATE OR ALTER VIEW AUDESP_CRONOGRAMA_DESEN (NATUREZA_DEBITO, NATUREZA_CREDITO, ID_REGPLANO_DEBITO, ID_PLANO_DEBITO, ID_REGPLANO_CREDITO, ID_PLANO_CREDITO, ID_TRIBUNAL, ID_EXERCICIO, VALOR, MES, MES_LANCTO, ID_RECURSO, ID_APLICACAO, GRUPO, GRUPODESPESA, ID_ORGAO)\n"
                                + "AS\n"
                                + "select\n"
                                + "PCD.NATUREZA as NATUREZA_DEBITO,\n"
                                + "PC.NATUREZA as NATUREZA_CREDITO,\n"
                                + "PCD.ID_REGPLANO as ID_REGPLANO_DEBITO,\n"
                                + "PCD.ID_PLANO as ID_PLANO_DEBITO,\n"
                                + "PC.ID_REGPLANO as ID_REGPLANO_CREDITO,\n"
                                + "PC.ID_PLANO as ID_PLANO_CREDITO,\n"
                                + "O.ID_TRIBUNAL,\n"
                                + "D.ID_EXERCICIO,\n"
                                + "D.VALOR,\n"
                                + "extract(month from D.DT_PREVISAO) AS MES,\n"
                                + "coalesce(case substring(D.TIPO from 1 for 1)  when 'E' then coalesce(EXTRACT(MONTH FROM D.dt_previsao), extract(month from E.DATA))   when 'R' then coalesce(EXTRACT(MONTH FROM D.dt_previsao), extract(month from D.DATA))  when 'C' then extract(month from C.DATA)  when 'F' then PD.MES  when 'P' then coalesce(EXTRACT(MONTH FROM D.dt_previsao), extract(month from D.DATA)) end, 12) as MES_LANCTO,\n"
                                + "substring(coalesce(D.ID_RECURSO, CONT.ID_RECURSO) from 1 for 2) as ID_RECURSO,\n"
                                + "substring(coalesce(D.ID_APLICACAO, CONT.ID_RECURSO) from 3 for 3) || cast(substring(coalesce(D.ID_APLICACAO, CONT.ID_RECURSO) from 6 for 4) as INTEGER) as ID_APLICACAO,\n"
                                + "substring(DE.ID_DESPESA from 1 for 2) as GRUPO,\n"
                                + "case when substring(DE.ID_DESPESA from 1 for 2) = '31' then 1 when substring(DE.ID_DESPESA from 1 for 2) = '32' then 2 when substring(DE.ID_DESPESA from 1 for 2) = '33' then 3 when substring(DE.ID_DESPESA from 1 for 2) = '44' then 4 when substring(DE.ID_DESPESA from 1 for 2) = '45' then 5 when substring(DE.ID_DESPESA from 1 for 2) = '46' then 6 when substring(DE.ID_DESPESA from 1 for 2) = '99' then 9 end as GRUPODESPESA,\n"
                                + "D.ID_ORGAO\n"
                                + "from CONTABIL_DIARIO D\n"
                                + "inner join CONTABIL_PLANO_CONTA PCD on PCD.ID_REGPLANO = D.ID_DEVEDORA\n"
                                + "inner join CONTABIL_PLANO_CONTA PC on PC.ID_REGPLANO = D.ID_CREDORA\n"
                                + "left join CONTABIL_ORGAO O on O.ID_ORGAO = D.ID_ORGAO\n"
                                + "left join CONTABIL_FICHA_DESPESA FD on FD.ID_FICHA = D.ID_FICHA and FD.ID_ORGAO = D.ID_ORGAO and FD.ID_EXERCICIO = D.ID_EXERCICIO_FICHA\n"
                                + "left join CONTABIL_DESPESA DE on DE.ID_REGDESPESA = FD.ID_REGDESPESA\n"
                                + "left join CONTABIL_EMPENHO E on E.ID_REGEMPENHO = D.ID_LANCTO and D.TIPO in ('EMO', 'EOA')\n"
                                + "left join CONTABIL_CREDITO C on C.ID_CREDITO = D.ID_LANCTO and D.TIPO = 'CRE'\n"
                                + "left join CONTABIL_PREVISAO_DESPESA PD on PD.ID_PREVISAO = D.ID_LANCTO and D.TIPO in ('FOD', 'PAD', 'PED') and PD.TIPO_PREVISAO = D.TIPO\n"
                                + "left join CONTABIL_CONTA CONT on CONT.ID_CONTA = D.ID_CONTA and CONT.ID_ORGAO = D.ID_ORGAO\n"
                                + "where D.TIPO <> 'GEN';";

                        // CREATE OR ALTER replaces the view in place if it exists, so this
                        // statement needs no existence check.
                        c.createStatement().executeUpdate(sql);
                        c.commit();
                    } finally {
                        c.close();
                    }
                }
            },

            // Atualizar AUDESP_CONCESSAO_ADIANTAMENTO
            new Atualizacao() {
                // Redefines the AUDESP_CONCESSAO_ADIANTAMENTO view as sysdba, using the same
                // password and clone steps as the entry above.
                @Override
                protected void atualizar() throws Exception {
                    Acesso aSysdba = acesso.clone();
                    Connection c = acesso.novaTransacao();
                    String sysdbaPassword;
                    try {
                        sysdbaPassword = DlgSysdbaFirebird.getSysdbaPassword(acesso, c, null);
                    } finally {
                        c.close();
                    }
                    Conversao2008para2009.logarSysdba(aSysdba, sysdbaPassword);

                    c = aSysdba.novaTransacao();
                    try {
                        // Where a row has no empenho, ID_EMPENHO and ID_EXERCICIO_EMP come from
                        // the opening record (AB). DT_PAGTO is the first non-null of: the first
                        // variation date for the row's empenho, the advance's release date, the
                        // journal forecast date and the opening payment date. MES is 0 for ABE
                        // rows. A null or empty NATUREZA becomes 'D'. In the FORNECEDOR join AND
                        // binds tighter than OR, so the supplier comes from the empenho when it
                        // has an ID_EMPENHO and from the opening otherwise. PERIODO_APLICACAO
                        // falls back to the advance of the opening's EMO empenho.
                        String sql = "CREATE OR ALTER VIEW AUDESP_CONCESSAO_ADIANTAMENTO (ID_PLANO_DEBITO, ID_PLANO_CREDITO, ID_REGPLANO_DEBITO, ID_REGPLANO_CREDITO, ID_EMPENHO, \"DATA\", UE, UO, ID_TIPO, CPF_CNPJ, DT_PAGTO, MES, VALOR, ID_EXERCICIO, ID_TRIBUNAL, NATUREZA_DEBITO, NATUREZA_CREDITO, ID_ORGAO, TIPO, ID_LANCTO, ID_EXERCICIO_EMP, PERIODO_APLICACAO)\n"
                                + "AS\n"
                                + "select\n"
                                + "PD.ID_PLANO as ID_PLANO_DEBITO,\n"
                                + "PC.ID_PLANO as ID_PLANO_CREDITO,\n"
                                + "PD.ID_REGPLANO as ID_REGPLANO_DEBITO,\n"
                                + "PC.ID_REGPLANO as ID_REGPLANO_CREDITO,\n"
                                + "case when E.ID_EMPENHO is null then AB.ID_EMPENHO else E.ID_EMPENHO end as ID_EMPENHO,\n"
                                + "E.DATA,\n"
                                + "UE.ID_TRIBUNAL as UE,\n"
                                + "UO.ID_TRIBUNAL as UO,\n"
                                + "FO.ID_TIPO,\n"
                                + "FO.CPF_CNPJ,\n"
                                + "coalesce((select first 1 cv.dt_referencia from contabil_variacao cv\n"
                                + "inner join contabil_empenho ce on ce.id_empenho = cv.id_empenho and ce.id_exercicio = cv.ano and ce.id_orgao = cv.id_orgao\n"
                                + "where ce.id_regempenho = d.id_regempenho\n"
                                + "and e.id_exercicio = d.id_exercicio),\n"
                                + "A.dt_liberacao,\n"
                                + "D.dt_previsao, \n"
                                + "AB.DATA_PAGTO) \n"
                                + "as DT_PAGTO,\n"
                                + "case when D.TIPO = 'ABE' then 0 else D.MES end as MES,\n"
                                + "D.VALOR,\n"
                                + "D.ID_EXERCICIO,\n"
                                + "O.ID_TRIBUNAL,\n"
                                + "case coalesce(PD.NATUREZA, '') when '' then 'D' else PD.NATUREZA end as NATUREZA_DEBITO,\n"
                                + "case coalesce(PC.NATUREZA, '') when '' then 'D' else PC.NATUREZA end as NATUREZA_CREDITO,\n"
                                + "D.ID_ORGAO,\n"
                                + "D.TIPO,\n"
                                + "D.ID_LANCTO,\n"
                                + "case when E.ID_EXERCICIO is null then AB.ANO else E.ID_EXERCICIO end as ID_EXERCICIO_EMP,\n"
                                + "COALESCE(A.PERIODO_APLICACAO, ca.PERIODO_APLICACAO) AS PERIODO_APLICACAO\n"
                                + "from CONTABIL_DIARIO D\n"
                                + "inner join CONTABIL_PLANO_CONTA PD on PD.ID_REGPLANO = D.ID_DEVEDORA\n"
                                + "inner join CONTABIL_PLANO_CONTA PC on PC.ID_REGPLANO = D.ID_CREDORA\n"
                                + "left join CONTABIL_ORGAO O on O.ID_ORGAO = D.ID_ORGAO\n"
                                + "left join CONTABIL_EMPENHO E on E.ID_REGEMPENHO = D.ID_REGEMPENHO\n"
                                + "left join CONTABIL_ADIANTAMENTO A on A.ID_REGEMPENHO = E.ID_REGEMPENHO\n"
                                + "left join CONTABIL_FICHA_DESPESA FD on FD.ID_FICHA = E.ID_FICHA and FD.ID_ORGAO = E.ID_ORGAO and FD.ID_EXERCICIO = E.ID_EXERCICIO\n"
                                + "left join CONTABIL_UNIDADE UE on UE.ID_UNIDADE = FD.ID_UNIDADE and UE.ID_EXERCICIO = FD.ID_EXERCICIO\n"
                                + "left join CONTABIL_UNIDADE UO on UO.ID_UNIDADE = UE.ID_PARENTE and UO.ID_EXERCICIO = UE.ID_EXERCICIO\n"
                                + "left join CONTABIL_ABERTURA AB on AB.ID_ABERTURA = D.ID_LANCTO and D.TIPO = 'ABE' and AB.ID_ORGAO = D.ID_ORGAO and AB.ID_EXERCICIO = D.ID_EXERCICIO\n"
                                + "left join FORNECEDOR FO on FO.ID_FORNECEDOR = E.ID_FORNECEDOR and E.ID_ORGAO = FO.ID_ORGAO and E.ID_EMPENHO is not null or E.ID_EMPENHO is null and FO.ID_FORNECEDOR = AB.ID_FORNECEDOR and FO.ID_ORGAO = AB.ID_ORGAO\n"
                                + "left join CONTABIL_EMPENHO EMP on EMP.ID_EMPENHO = AB.ID_EMPENHO and EMP.ID_EXERCICIO = AB.ANO and EMP.ID_ORGAO = AB.ID_ORGAO and EMP.TIPO_DESPESA = 'EMO'\n"
                                + "left join CONTABIL_ADIANTAMENTO CA on CA.ID_REGEMPENHO = EMP.ID_REGEMPENHO\n"
                                + "where D.TIPO <> 'GEN';";

                        // The view is replaced and committed in one step on the sysdba
                        // transaction.
                        c.createStatement().executeUpdate(sql);
                        c.commit();
                    } finally {
                        c.close();
                    }
                }
            },

            // Atualizar a previsão de despesa "FOD" com a nova estrutura de preenchimento do cronograma desenvolvido
            new Atualizacao() {
                // Moves the month of each 2023 'I' forecast into MES_REFERENCIA and sets MES to 1,
                // which is the layout that the FOD rebuild below and the second view version
                // expect.
                @Override
                protected void atualizar() throws Exception {
                    // MES_REFERENCIA IS NULL keeps rows already moved from being moved twice; a
                    // rerun would otherwise copy the 1 into MES_REFERENCIA. Only rows with an
                    // existing matching expense ficha change. For example, a row with MES 7 ends
                    // up with MES_REFERENCIA 7 and MES 1.
                    String sql = ""
                            + "UPDATE CONTABIL_PREVISAO_DESPESA P\n"
                            + "SET p.MES_REFERENCIA = P.MES, P.MES = 1\n"
                            + "WHERE\n"
                            + "    P.ID_EXERCICIO = 2023\n"
                            + "    AND P.ESPECIE = 'I'\n"
                            + "    AND P.MES IS NOT NULL\n"
                            + "    AND P.MES_REFERENCIA IS NULL\n"
                            + "    AND EXISTS (\n"
                            + "        SELECT 1\n"
                            + "        FROM CONTABIL_FICHA_DESPESA F\n"
                            + "        WHERE F.ID_FICHA = P.ID_FICHA\n"
                            + "            AND F.ID_ORGAO = P.ID_ORGAO\n"
                            + "            AND F.ID_EXERCICIO = P.ID_EXERCICIO\n"
                            + "    )";
                    // This is plain DML, so the normal login is used and no sysdba step is needed.
                    try (Connection c = acesso.novaTransacao()) {

                        c.createStatement().executeUpdate(sql);
                        c.commit();
                    }
                }
            },

            // Inserir CONTABIL_SICONFI de 2023
            new Atualizacao() {
                // Loads the 2023 CONTABIL_SICONFI rows from a script, but only when no 2023 row
                // exists yet.
                @Override
                protected void atualizar() throws Exception {
                    try (Connection c = acesso.novaTransacao()) {

                        String sql = "SELECT COUNT(1) FROM CONTABIL_SICONFI WHERE ID_EXERCICIO = 2023";
                        // Any existing 2023 row, even one, skips the whole script.
                        if (acesso.getPrimeiroValorInt(c, sql) == 0) {
                            sql = Util.lerTxt("/comum/basedados/sql/INSERT_CONTABIL_SICONFI_2023.sql", getClass());
                            Util.executarSQLbdLote(acesso, sql, false);
                            c.commit();
                        }
                    }
                }
            },

            // Alterar a view AUDESP_CRONOGRAMA_DESEN
            new Atualizacao() {
                // Redefines AUDESP_CRONOGRAMA_DESEN again. The only change from the earlier
                // version is that F entries now take their month from PD.MES_REFERENCIA, which the
                // FOD update above filled while setting MES to 1.
                @Override
                protected void atualizar() throws Exception {
                    Acesso aSysdba = acesso.clone();
                    Connection c = acesso.novaTransacao();
                    String sysdbaPassword;
                    try {
                        sysdbaPassword = DlgSysdbaFirebird.getSysdbaPassword(acesso, c, null);
                    } finally {
                        c.close();
                    }
                    Conversao2008para2009.logarSysdba(aSysdba, sysdbaPassword);

                    c = aSysdba.novaTransacao();
                    try {
                        // The column check is repeated so this entry can also run where the
                        // earlier entry has not added the column.
                        if (!acesso.campoExiste("CONTABIL_PREVISAO_DESPESA", "MES_REFERENCIA")) {
                            String sql = "ALTER TABLE CONTABIL_PREVISAO_DESPESA "
                                    + "ADD MES_REFERENCIA VARCHAR(2)";

                            c.createStatement().executeUpdate(sql);
                            c.commit();
                        }

                        // ID_APLICACAO joins characters 3–5 with characters 6–9 read as an
                        // integer. For example, '011100001' gives '110' followed by 1, that is
                        // '1101', and ID_RECURSO is its first two characters, '01'. A non-numeric
                        // value in characters 6–9 would make the cast fail.
                        String sql = "CREATE OR ALTER VIEW AUDESP_CRONOGRAMA_DESEN (NATUREZA_DEBITO, NATUREZA_CREDITO, ID_REGPLANO_DEBITO, ID_PLANO_DEBITO, ID_REGPLANO_CREDITO, ID_PLANO_CREDITO, ID_TRIBUNAL, ID_EXERCICIO, VALOR, MES, MES_LANCTO, ID_RECURSO, ID_APLICACAO, GRUPO, GRUPODESPESA, ID_ORGAO)\n"
                                + "AS\n"
                                + "select\n"
                                + "PCD.NATUREZA as NATUREZA_DEBITO,\n"
                                + "PC.NATUREZA as NATUREZA_CREDITO,\n"
                                + "PCD.ID_REGPLANO as ID_REGPLANO_DEBITO,\n"
                                + "PCD.ID_PLANO as ID_PLANO_DEBITO,\n"
                                + "PC.ID_REGPLANO as ID_REGPLANO_CREDITO,\n"
                                + "PC.ID_PLANO as ID_PLANO_CREDITO,\n"
                                + "O.ID_TRIBUNAL,\n"
                                + "D.ID_EXERCICIO,\n"
                                + "D.VALOR,\n"
                                + "extract(month from D.DT_PREVISAO) AS MES,\n"
                                + "coalesce(case substring(D.TIPO from 1 for 1)  when 'E' then coalesce(EXTRACT(MONTH FROM D.dt_previsao), extract(month from E.DATA))   when 'R' then coalesce(EXTRACT(MONTH FROM D.dt_previsao), extract(month from D.DATA))  when 'C' then extract(month from C.DATA)  when 'F' then PD.MES_REFERENCIA  when 'P' then coalesce(EXTRACT(MONTH FROM D.dt_previsao), extract(month from D.DATA)) end, 12) as MES_LANCTO,\n"
                                + "substring(coalesce(D.ID_RECURSO, CONT.ID_RECURSO) from 1 for 2) as ID_RECURSO,\n"
                                + "substring(coalesce(D.ID_APLICACAO, CONT.ID_RECURSO) from 3 for 3) || cast(substring(coalesce(D.ID_APLICACAO, CONT.ID_RECURSO) from 6 for 4) as INTEGER) as ID_APLICACAO,\n"
                                + "substring(DE.ID_DESPESA from 1 for 2) as GRUPO,\n"
                                + "case when substring(DE.ID_DESPESA from 1 for 2) = '31' then 1 when substring(DE.ID_DESPESA from 1 for 2) = '32' then 2 when substring(DE.ID_DESPESA from 1 for 2) = '33' then 3 when substring(DE.ID_DESPESA from 1 for 2) = '44' then 4 when substring(DE.ID_DESPESA from 1 for 2) = '45' then 5 when substring(DE.ID_DESPESA from 1 for 2) = '46' then 6 when substring(DE.ID_DESPESA from 1 for 2) = '99' then 9 end as GRUPODESPESA,\n"
                                + "D.ID_ORGAO\n"
                                + "from CONTABIL_DIARIO D\n"
                                + "inner join CONTABIL_PLANO_CONTA PCD on PCD.ID_REGPLANO = D.ID_DEVEDORA\n"
                                + "inner join CONTABIL_PLANO_CONTA PC on PC.ID_REGPLANO = D.ID_CREDORA\n"
                                + "left join CONTABIL_ORGAO O on O.ID_ORGAO = D.ID_ORGAO\n"
                                + "left join CONTABIL_FICHA_DESPESA FD on FD.ID_FICHA = D.ID_FICHA and FD.ID_ORGAO = D.ID_ORGAO and FD.ID_EXERCICIO = D.ID_EXERCICIO_FICHA\n"
                                + "left join CONTABIL_DESPESA DE on DE.ID_REGDESPESA = FD.ID_REGDESPESA\n"
                                + "left join CONTABIL_EMPENHO E on E.ID_REGEMPENHO = D.ID_LANCTO and D.TIPO in ('EMO', 'EOA')\n"
                                + "left join CONTABIL_CREDITO C on C.ID_CREDITO = D.ID_LANCTO and D.TIPO = 'CRE'\n"
                                + "left join CONTABIL_PREVISAO_DESPESA PD on PD.ID_PREVISAO = D.ID_LANCTO and D.TIPO in ('FOD', 'PAD', 'PED') and PD.TIPO_PREVISAO = D.TIPO\n"
                                + "left join CONTABIL_CONTA CONT on CONT.ID_CONTA = D.ID_CONTA and CONT.ID_ORGAO = D.ID_ORGAO\n"
                                + "where D.TIPO <> 'GEN';";

                        c.createStatement().executeUpdate(sql);
                        c.commit();
                    } finally {
                        c.close();
                    }
                }
            },

            //Recriar a previsão de despesa "FOD" a partir do VL_ORCADA das fichas de despesa e dos percentuais de desembolso
            new Atualizacao() {
                // For each orgao, deletes its 2023 'I' FOD forecasts and rebuilds them as 12
                // monthly rows per original-budget ficha, splitting VL_ORCADA by the orgao's
                // monthly disbursement percentages. This runs only when the orgao has rows in the
                // MES 1 / MES_REFERENCIA layout.
                @Override
                protected void atualizar() throws Exception {
                    Connection connection = null;
                    Statement statement = null;
                    ResultSet resultSet = null;
                    // The pattern gives two decimals with DecimalFormat's default HALF_EVEN
                    // rounding, no grouping separator and no leading zero, for example ".83". The
                    // decimal separator follows the default locale, which is why commas are
                    // replaced below.
                    DecimalFormat df = new DecimalFormat("##########.00");

                    try {

                        connection = acesso.novaTransacao();
                        statement = connection.createStatement();

                        // The outer result set walks every orgao, while all other queries run on
                        // separate statements of the same connection.
                        String sqlIdOrgao = "SELECT ID_ORGAO FROM CONTABIL_ORGAO";
                        resultSet = statement.executeQuery(sqlIdOrgao);

                        while (resultSet.next()) {
                            String id_orgao = Util.quotarStr(resultSet.getString("ID_ORGAO"));

                            // This counts the orgao's non-zero 2023 'I' forecasts that are already
                            // in the layout the FOD update produced. The LEFT JOIN does not filter
                            // any rows.
                            String sqlVerificaSeExiste = ""
                                    + "SELECT COUNT(1) "
                                    + "FROM CONTABIL_PREVISAO_DESPESA P\n"
                                    + "LEFT JOIN CONTABIL_FICHA_DESPESA F ON\n"
                                    + "F.ID_FICHA = P.ID_FICHA\n"
                                    + "AND F.ID_ORGAO = P.ID_ORGAO\n"
                                    + "AND F.ID_EXERCICIO = P.ID_EXERCICIO\n"
                                    + "WHERE P.VALOR <> 0\n"
                                    + "AND P.ID_ORGAO = " + id_orgao + "\n"
                                    + "AND P.ID_EXERCICIO = 2023\n"
                                    + "AND P.ESPECIE = 'I'\n"
                                    + "AND P.MES = 1\n"
                                    + "AND P.MES_REFERENCIA IS NOT NULL";

                            ResultSet rs = connection.createStatement().executeQuery(sqlVerificaSeExiste);

                            boolean existe = rs.next();
                            // Firebird names an unaliased COUNT column COUNT. With no row the
                            // count is taken as 0.
                            int qntResultados = existe ? rs.getInt("COUNT") : 0;
                            rs.getStatement().close();

                            // This statement is used for both the DELETE and every INSERT of the
                            // orgao, and is closed after the orgao is done.
                            Statement stmt = connection.createStatement();

                            //só refaz as previsões do órgão se existirem previsões nessa situação
                            if (qntResultados > 0) {

                                //deletar todas as previsões "FOD" do órgão
                                String sql = ""
                                        + "DELETE FROM CONTABIL_PREVISAO_DESPESA\n"
                                        + "WHERE ID_ORGAO = " + id_orgao + "\n"
                                        + "AND ID_EXERCICIO = 2023\n"
                                        + "AND TIPO_PREVISAO = 'FOD'\n"
                                        + "AND ESPECIE = 'I'";
                                // The delete runs in the same transaction as the inserts that
                                // follow, so nothing is final until the single commit after all
                                // orgaos.
                                stmt.executeUpdate(sql);

                                //buscar os percentuais de desembolso
                                sql = ""
                                        + "SELECT MES, VALOR FROM CONTABIL_PROGRAMACAO_FINANCEIRA\n"
                                        + "WHERE ID_ORGAO = " + id_orgao + "\n"
                                        + "AND ID_EXERCICIO = 2023\n"
                                        + "AND TIPO = 'D'";
                                rs = connection.createStatement().executeQuery(sql);

                                // Months with no 'D' row keep a 0% share. MES must be between 1
                                // and 12, or the index throws ArrayIndexOutOfBoundsException.
                                double percentual[] = new double[12];

                                while (rs.next()) {
                                    int mes = rs.getInt("MES");
                                    double valor = rs.getDouble("VALOR");
                                    percentual[mes - 1] = valor;
                                }
                                rs.getStatement().close();

                                //buscar os VL_ORCADA da Ficha de Despesa
                                sql = ""
                                        + "SELECT ID_FICHA, VL_ORCADA FROM CONTABIL_FICHA_DESPESA\n"
                                        + "WHERE ID_ORGAO = " + id_orgao + "\n"
                                        + "AND ID_EXERCICIO = 2023\n"
                                        + "AND TIPO_FICHA = 'O'";
                                // Only fichas with TIPO_FICHA 'O' get forecasts; each gets exactly
                                // 12 rows.
                                rs = connection.createStatement().executeQuery(sql);

                                while (rs.next()) {
                                    int id_ficha = rs.getInt("ID_FICHA");
                                    double vl_orcada = rs.getDouble("VL_ORCADA");
                                    double vl_difDecimal = 0;
                                    double vl_previsao = 0;

                                    //atualizar os valores previstos
                                    for (int mes = 1; mes <= 12; mes++) {
                                        // Percentages are stored as 0–100. For example, VL_ORCADA
                                        // 1000 at 8.3333% gives 83.333.
                                        double valorFull = vl_orcada * (percentual[mes - 1] / 100);
                                        // For example, 83.333 formats as "83,33" under a comma
                                        // locale and parses back as 83.33.
                                        double valor = Double.valueOf((df.format(valorFull)).replaceAll(",", "."));
                                        // vl_difDecimal collects the rounding loss of all 12
                                        // months, here 0.003 per such month, while vl_previsao
                                        // sums the rounded values.
                                        vl_difDecimal += valorFull - valor;
                                        vl_previsao += valor;

                                        // In December, when the rounded total differs from
                                        // VL_ORCADA, the accumulated loss is added to that month's
                                        // value and rounded again. For example, 12 × 0.003 = 0.036
                                        // turns a December value of 83.37 into 83.41. Only the
                                        // rounding loss is moved; a gap from percentages that do
                                        // not sum to 100 stays.
                                        if (mes == 12 && (vl_previsao != vl_orcada)) {
                                            valor = Double.valueOf((df.format(valor + vl_difDecimal)).replaceAll(",", "."));
                                        }

                                        String campos = ""
                                                + "(ID_PREVISAO, TIPO_PREVISAO, ESPECIE, ID_EXERCICIO, ID_ORGAO, ID_FICHA, MES, MES_REFERENCIA, VALOR)";

                                        // Each insert takes MAX(ID_PREVISAO)+1 over FOD rows,
                                        // seeing earlier inserts of the same transaction, so the
                                        // ids run on consecutively. MES is fixed at 1 and the real
                                        // month goes into MES_REFERENCIA.
                                        String valores = ""
                                                + "VALUES (\n"
                                                + "(SELECT COALESCE(MAX(ID_PREVISAO), 0) + 1\n"
                                                + "FROM CONTABIL_PREVISAO_DESPESA\n"
                                                + "WHERE TIPO_PREVISAO = 'FOD'),\n"
                                                + "'FOD',\n"
                                                + "'I',\n"
                                                + "2023,\n"
                                                + id_orgao + ",\n"
                                                + id_ficha + ",\n"
                                                + "1,\n"
                                                + mes + ",\n"
                                                + valor + ")";

                                        sql = "INSERT INTO CONTABIL_PREVISAO_DESPESA\n"
                                                + campos + "\n"
                                                + valores + "\n";

                                        stmt.executeUpdate(sql);
                                    }
                                }
                                rs.getStatement().close();
                            }

                            // rs at this point is the last result set read for the orgao, or the
                            // count result set when no rebuild happened.
                            stmt.close();
                            rs.close();
                        }

                        // All orgaos are committed together, so an exception for one leaves every
                        // orgao uncommitted on this connection.
                        connection.commit();

                    } finally {

                        // The outer resources are closed in reverse order of opening, each only if
                        // it was created before any failure.
                        if (resultSet != null) {
                            resultSet.close();
                        }

                        if (statement != null) {
                            statement.close();
                        }

                        if (connection != null) {
                            connection.close();
                        }
                    }
                }
            },

            // Inclusão do campo LEI_PROCESSO na LICITACAO_PROCESSO
            new Atualizacao() {
                // Adds the integer column LEI_PROCESSO to LICITACAO_PROCESSO as sysdba, only when
                // the column is missing.
                @Override
                protected void atualizar() throws Exception {
                    Acesso aSysdba = acesso.clone();
                    Connection c = acesso.novaTransacao();
                    String sysdbaPassword;
                    try {
                        sysdbaPassword = DlgSysdbaFirebird.getSysdbaPassword(acesso, c, null);
                    } finally {
                        c.close();
                    }
                    Conversao2008para2009.logarSysdba(aSysdba, sysdbaPassword);

                    c = aSysdba.novaTransacao();
                    try {
                        // The existence check keeps a rerun from trying to add the column a second
                        // time.
                        if (!acesso.campoExiste("LICITACAO_PROCESSO", "LEI_PROCESSO")) {
                            String sql = "ALTER TABLE LICITACAO_PROCESSO\n"
                                    + "ADD LEI_PROCESSO INT;";

                            c.createStatement().executeUpdate(sql);
                            c.commit();
                        }
                    } finally {
                        c.close();
                    }
                }
            },

            // Recriação do trigger de exclusão da tabela CONTABIL_FICHA_EXTRA
            new Atualizacao() {
                // Drops the UR_CONTABIL_FICHA_EXTRA_BD before-delete trigger if it exists, then
                // creates it again with the body below, all as sysdba.
                @Override
                protected void atualizar() throws Exception {
                    Acesso aSysdba = acesso.clone();
                    Connection c = acesso.novaTransacao();
                    String sysdbaPassword;
                    try {
                        sysdbaPassword = DlgSysdbaFirebird.getSysdbaPassword(acesso, c, null);
                    } finally {
                        c.close();
                    }
                    Conversao2008para2009.logarSysdba(aSysdba, sysdbaPassword);
                    c = aSysdba.novaTransacao();
                    try {
                        // RDB$SYSTEM_FLAG = 0 limits the lookup to user-defined triggers, and any
                        // row found means the trigger is present.
                        String checkTrigger = "SELECT 1\n"
                                + "FROM RDB$TRIGGERS\n"
                                + "WHERE RDB$TRIGGER_NAME = 'UR_CONTABIL_FICHA_EXTRA_BD'\n"
                                + "\tAND RDB$SYSTEM_FLAG = 0";

                        boolean triggerExiste = c.createStatement().executeQuery(checkTrigger).next();
                        // A plain CREATE TRIGGER fails when the name is already taken, so an
                        // existing trigger is dropped first, in the same transaction as the
                        // create.
                        if (triggerExiste) {
                            String dropTrigger = "DROP TRIGGER UR_CONTABIL_FICHA_EXTRA_BD";
                            c.createStatement().executeUpdate(dropTrigger);
                        }

                        // The trigger splits USER at '$': the text before it is the system and the
                        // text after it is the login. If indexof gives 4 for 'ABC$XYZ' and
                        // lengthof gives 7, usuario is 'XYZ' and sistema is 'ABC'. With no '$', or
                        // an unknown login, the ADMIN user is recorded. Each deleted row is logged
                        // to usuario_rotina with especie 0, operacao 2, the old row as tagged text
                        // in ANTES and its four key columns in ID. Concatenating a null gives
                        // null, so coalesce writes an empty tag such as '<NOME/>' instead.
                        String createTrigger = "CREATE TRIGGER UR_CONTABIL_FICHA_EXTRA_BD FOR CONTABIL_FICHA_EXTRA BEFORE DELETE\n"
                                + "AS\n"
                                + "    DECLARE VARIABLE horario      TIMESTAMP;\n"
                                + "    DECLARE VARIABLE alvo         VARCHAR(45);\n"
                                + "    DECLARE VARIABLE especie      INTEGER;\n"
                                + "    DECLARE VARIABLE operacao     INTEGER;\n"
                                + "    DECLARE VARIABLE id_usuario   INTEGER;\n"
                                + "    DECLARE VARIABLE id_sistema   VARCHAR(15);\n"
                                + "    DECLARE VARIABLE usuario      VARCHAR(15);\n"
                                + "    DECLARE VARIABLE sistema      VARCHAR(15);\n"
                                + "    DECLARE VARIABLE idx\t     INTEGER;\n"
                                + "    DECLARE VARIABLE tamanho      INTEGER;\n"
                                + "BEGIN\n"
                                + "    horario = CURRENT_TIMESTAMP;\n"
                                + "    alvo = 'CONTABIL_FICHA_EXTRA';\n"
                                + "    especie = 0;\n"
                                + "    operacao = 2;\n"
                                + "    id_usuario = null;\n"
                                + "    id_sistema = NULL;\n"
                                + "    select result from indexof('$', user) into :idx;\n"
                                + "    if (:idx <> 0) then begin\n"
                                + "        select result from lengthof(user) into :tamanho;\n"
                                + "        usuario = substring(user from (idx + 1) for tamanho - idx);\n"
                                + "        sistema = substring(user from 1 for idx - 1);\n"
                                + "        select USUARIO.id_usuario from USUARIO where USUARIO.LOGIN = :usuario into :id_usuario;\n"
                                + "        select SISTEMA.id_sistema from SISTEMA where SISTEMA.ID_SISTEMA = :sistema into :id_sistema;\n"
                                + "    end\n"
                                + "    if (id_usuario is null) then begin\n"
                                + "        select USUARIO.id_usuario from USUARIO where LOGIN = 'ADMIN' into :id_usuario;\n"
                                + "    end\n"
                                + "\t\tINSERT INTO usuario_rotina (\n"
                                + "                 HORARIO,\n"
                                + "                 ALVO,\n"
                                + "                 CAMPO,\n"
                                + "                 ESPECIE,\n"
                                + "                 OPERACAO,\n"
                                + "                 ANTES,\n"
                                + "                 DEPOIS,\n"
                                + "                 ID,\n"
                                + "                 ID_USUARIO,\n"
                                + "                 ID_SISTEMA\n"
                                + "        \t) VALUES (\n"
                                + "                 :horario,\n"
                                + "                 :alvo,\n"
                                + "                 null,\n"
                                + "                 :especie,\n"
                                + "                 :operacao,\n"
                                + "                 cast('<CONTABIL_FICHA_EXTRA>'\n"
                                + "                 \t|| coalesce('<ID_EXERCICIO>' || OLD.\"ID_EXERCICIO\" || '</ID_EXERCICIO>', '<ID_EXERCICIO/>')\n"
                                + "                 \t|| coalesce('<ID_EXTRA>' || OLD.\"ID_EXTRA\" || '</ID_EXTRA>', '<ID_EXTRA/>')\n"
                                + "                 \t|| coalesce('<ID_ORGAO>' || OLD.\"ID_ORGAO\" || '</ID_ORGAO>', '<ID_ORGAO/>')\n"
                                + "                 \t|| coalesce('<NOME>' || OLD.\"NOME\" || '</NOME>', '<NOME/>')\n"
                                + "                 \t|| coalesce('<ID_TITULO>' || OLD.\"ID_TITULO\" || '</ID_TITULO>', '<ID_TITULO/>')\n"
                                + "                 \t|| coalesce('<VL_ANTERIOR>' || OLD.\"VL_ANTERIOR\" || '</VL_ANTERIOR>', '<VL_ANTERIOR/>')\n"
                                + "                 \t|| coalesce('<TIPO_FICHA>' || OLD.\"TIPO_FICHA\" || '</TIPO_FICHA>', '<TIPO_FICHA/>')\n"
                                + "                 \t|| coalesce('<ID_REGPLANO>' || OLD.\"ID_REGPLANO\" || '</ID_REGPLANO>', '<ID_REGPLANO/>')\n"
                                + "                 \t|| coalesce('<ID_RTCE>' || OLD.\"ID_RTCE\" || '</ID_RTCE>', '<ID_RTCE/>')\n"
                                + "                 \t|| coalesce('<ID_DTCE>' || OLD.\"ID_DTCE\" || '</ID_DTCE>', '<ID_DTCE/>')\n"
                                + "                 \t|| coalesce('<COMP_CADASTRO>' || OLD.\"COMP_CADASTRO\" || '</COMP_CADASTRO>', '<COMP_CADASTRO/>')\n"
                                + "                 \t|| coalesce('<COMP_ALTERACAO>' || OLD.\"COMP_ALTERACAO\" || '</COMP_ALTERACAO>', '<COMP_ALTERACAO/>')\n"
                                + "                 \t|| coalesce('<ID_FORNECEDOR>' || OLD.\"ID_FORNECEDOR\" || '</ID_FORNECEDOR>', '<ID_FORNECEDOR/>')\n"
                                + "                 \t|| coalesce('<INATIVO>' || OLD.\"INATIVO\" || '</INATIVO>', '<INATIVO/>')\n"
                                + "                 \t|| coalesce('<ID_RECURSO>' || OLD.\"ID_RECURSO\" || '</ID_RECURSO>', '<ID_RECURSO/>')\n"
                                + "                 \t|| coalesce('<ID_CONTA>' || OLD.\"ID_CONTA\" || '</ID_CONTA>', '<ID_CONTA/>')\n"
                                + "                 \t|| coalesce('<ID_ORGAO_CONTA>' || OLD.\"ID_ORGAO_CONTA\" || '</ID_ORGAO_CONTA>', '<ID_ORGAO_CONTA/>')\n"
                                + "                 \t|| coalesce('<CREDOR_IMPRIMIR>' || OLD.\"CREDOR_IMPRIMIR\" || '</CREDOR_IMPRIMIR>', '<CREDOR_IMPRIMIR/>')\n"
                                + "                 \t|| coalesce('<RETENCAO_EXTRA>' || OLD.\"RETENCAO_EXTRA\" || '</RETENCAO_EXTRA>', '<RETENCAO_EXTRA/>')\n"
                                + "                 \t|| coalesce('<ID_CONTRATO>' || OLD.\"ID_CONTRATO\" || '</ID_CONTRATO>', '<ID_CONTRATO/>')\n"
                                + "                 \t|| coalesce('<TRANSFERE>' || OLD.\"TRANSFERE\" || '</TRANSFERE>', '<TRANSFERE/>')\n"
                                + "                 \t|| '</CONTABIL_FICHA_EXTRA>' as VARCHAR(16384)),\n"
                                + "                 null,\n"
                                + "                 CAST('<pk>'\n"
                                + "                 \t|| coalesce('<ID_EXERCICIO>' || OLD.\"ID_EXERCICIO\" || '</ID_EXERCICIO>', '<ID_EXERCICIO/>')\n"
                                + "\t                || coalesce('<ID_EXTRA>' || OLD.\"ID_EXTRA\" || '</ID_EXTRA>', '<ID_EXTRA/>')\n"
                                + "    \t            || coalesce('<ID_ORGAO>' || OLD.\"ID_ORGAO\" || '</ID_ORGAO>', '<ID_ORGAO/>')\n"
                                + "        \t        || coalesce('<TIPO_FICHA>' || OLD.\"TIPO_FICHA\" || '</TIPO_FICHA>', '<TIPO_FICHA/>')\n"
                                + "            \t    || '</pk>' AS VARCHAR(16384)),\n"
                                + "                 :id_usuario,\n"
                                + "                 :id_sistema\n"
                                + "         );\n"
                                + "END";

                        // The drop and the create are committed together by this one commit.
                        c.createStatement().executeUpdate(createTrigger);
                        c.commit();
                    } finally {
                        c.close();
                    }
                }
            },

            // Atualização do SICONFI para 2024
            new Atualizacao() {
                // Loads the 2024 revenue and expense natures when missing, then always replaces
                // the 2024 CONTABIL_SICONFI rows.
                @Override
                protected void atualizar() throws Exception {
                    try (Connection c = acesso.novaTransacao()) {
                        String sql = "SELECT COUNT(1) FROM CONTABIL_NAT_REC_SICONFI WHERE ID_EXERCICIO = 2024";
                        // Revenue natures for 2024 are loaded only when none exist yet.
                        if (acesso.getPrimeiroValorInt(c, sql) == 0) {
                            sql = Util.lerTxt("/comum/basedados/sql/INSERT_CONTABIL_NAT_REC_SICONFI_2024.sql", getClass());
                            Util.executarSQLbdLote(acesso, sql, false);
                            c.commit();
                        }

                        sql = "SELECT COUNT(1) FROM CONTABIL_NAT_DES_SICONFI WHERE ID_EXERCICIO = 2024";
                        // The expense natures are checked separately, so one table can be filled
                        // even when the other already has 2024 rows.
                        if (acesso.getPrimeiroValorInt(c, sql) == 0) {
                            sql = Util.lerTxt("/comum/basedados/sql/insertDespesasSiconfi2024.sql", getClass());
                            Util.executarSQLbdLote(acesso, sql, false);
                            c.commit();
                        }

                        // The delete is committed by c.commit below; the reload runs and commits
                        // on a transaction of its own before that.
                        sql = "DELETE FROM CONTABIL_SICONFI WHERE ID_EXERCICIO = 2024";
                        // Unlike the two guarded loads above, CONTABIL_SICONFI for 2024 is cleared
                        // and reloaded on every run.
                        acesso.executarUpdate(c, sql);
                        sql = Util.lerTxt("/comum/basedados/sql/INSERT_CONTABIL_SICONFI_2024.sql", getClass());
                        Util.executarSQLbdLote(acesso, sql, false);
                        c.commit();
                    }
                }
            }

        };
    }

}
