package comum.basedados;

import componente.Acesso;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Aplica a um banco de dados as atualizações de 2023 que ele ainda não recebeu.
 *
 */
public class AtualizadorBanco {

    /**
     * O ano das atualizações, como gravado em ATUALIZACAO_BANCO.
     */
    static final int ANO = 2023;

    /**
     * @param args o banco (como localhost:/var/lib/firebird/3.0/data/banco.fdb), o usuário e a
     * senha.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            System.out.println("Uso: AtualizadorBanco <banco> <usuario> <senha>");
            System.exit(2);
        }
        Acesso acesso = new Acesso(args[0], args[1], args[2]);
        try {
            int aplicadas = atualizar(acesso, new Atualizacoes2023(acesso).atualizacoes);
            System.out.println("Atualizações de " + ANO + " aplicadas agora: " + aplicadas + ".");
        } catch (Exception erro) {
            System.out.println("Erro: " + erro);
            System.exit(1);
        }
    }

    /**
     * Executa, na ordem do vetor, as atualizações que o banco ainda não recebeu, gravando em
     * ATUALIZACAO_BANCO quantas já recebeu depois de cada uma. A primeira que falha interrompe as
     * demais e é a primeira a executar na próxima vez.
     *
     * @return quantas atualizações foram aplicadas.
     * @throws Exception o erro da atualização que falhou.
     */
    static int atualizar(Acesso acesso, Atualizacao[] atualizacoes) throws Exception {
        int feitas;
        try (Connection c = acesso.novaTransacao();
                PreparedStatement stm = c.prepareStatement("SELECT QUANTIDADE FROM ATUALIZACAO_BANCO WHERE ANO = ?")) {
            stm.setInt(1, ANO);
            try (ResultSet rs = stm.executeQuery()) {
                feitas = rs.next() ? rs.getInt(1) : 0;
            }
        }

        int aplicadas = 0;
        for (int i = feitas; i < atualizacoes.length; i++) {
            String atualizacao = "Atualização " + (i + 1) + " de " + atualizacoes.length + " (" + ANO + ")";
            try {
                atualizacoes[i].atualizar();
                gravarQuantidade(acesso, i + 1);
            } catch (Exception erro) {
                System.out.println(atualizacao + ": falhou.");
                throw erro;
            }
            System.out.println(atualizacao + ": aplicada.");
            aplicadas++;
        }
        return aplicadas;
    }

    private static void gravarQuantidade(Acesso acesso, int quantidade) throws SQLException {
        String sql = "UPDATE OR INSERT INTO ATUALIZACAO_BANCO (ANO, QUANTIDADE) VALUES (?, ?) MATCHING (ANO)";
        try (Connection c = acesso.novaTransacao();
                PreparedStatement stm = c.prepareStatement(sql)) {
            stm.setInt(1, ANO);
            stm.setInt(2, quantidade);
            stm.executeUpdate();
            c.commit();
        }
    }
}
