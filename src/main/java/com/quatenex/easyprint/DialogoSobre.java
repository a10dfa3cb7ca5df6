/*
 * Builds a fixed informational window showing the version string it is given, a description and
 * notices, plus a sign-up button that opens a web page. The layout is a one-column grid. Nothing
 * is read from or written to disk, and the only state is the version passed in.
 */
package com.quatenex.easyprint;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class DialogoSobre extends Stage {
    private String version = "1.0.0";
    
    /**
     * The constructor builds the whole scene; the argument replaces the field's initial value
     * before the version label is created from it.
     */
    public DialogoSobre(String version) {
        this.version = version;
        setTitle("Sobre CardapioNet");
        
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);
        gridPane.setPadding(new Insets(10));
        
        Label labeluso = new Label("Para utilizar o programa de Impressão de Pedidos, é necessário criar o seu cardápio ou catálogo inicialmente no site https://cardapionet.example.");
        Font font4 = Font.font("Arial", FontWeight.BOLD, 16);
        labeluso.setFont(font4);
        labeluso.setWrapText(true);
        labeluso.setMinHeight(60);
        
        Button fazercadastro = new Button("Realizar Cadastro");
        VBox.setMargin(fazercadastro, new Insets(10, 0, 10, 0));
        VBox vboxfazercadastro = new VBox(fazercadastro);
        vboxfazercadastro.setAlignment(Pos.CENTER_LEFT);
        
        // Event handler for the button
        fazercadastro.setOnAction(e -> {
            String url = "https://cardapionet.example/login";
            try {
                // Hands the URL to Windows' default URL handler through rundll32; any failure is
                // only printed.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        Label titleLabel = new Label("CardapioNet - Programa de Impressão de Pedidos");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16px;");

        Label versionLabel = new Label("Versão: " + version);
        Label limitLabel = new Label("");
        Label labelfile = new Label("Nosso programa automaticamente imprime usando a impressora selecionada. Por favor, escolha uma impressora para seus pedidos.");

        Font font2 = Font.font("Arial", FontWeight.BOLD, 14);
        Font font3 = Font.font("Arial", FontWeight.BOLD, 16);
        labelfile.setFont(font2);
        labelfile.setWrapText(true);
        labelfile.setMinHeight(60);
 
        Label labelDeus = new Label("Deus seja louvado.");
        labelDeus.setFont(font3);
        labelDeus.setWrapText(true);
        Label labelLicenca = new Label("© 2027 CardapioNet, Inc. Todos os direitos reservados.");
        labelLicenca.setFont(font2);
        labelLicenca.setWrapText(true);

        String mensagem = "Programa de Impressão de Pedidos. Ao automatizar o processo de impressão de pedidos, o programa reduz a necessidade de intervenção manual, resultando em uma operação mais eficiente.";
        Label messageLabel = new Label(mensagem);
        messageLabel.setWrapText(true);

        VBox topContainer = new VBox();
        topContainer.getChildren().addAll(labeluso, vboxfazercadastro, titleLabel);
        gridPane.add(topContainer, 0, 0, 2, 1);
        gridPane.add(versionLabel, 0, 1);
        gridPane.add(limitLabel, 0, 2);
        // Rows come from the index, not the call order: messageLabel sits in row 3, above
        // labelfile in row 4.
        gridPane.add(labelfile, 0, 4);
        gridPane.add(messageLabel, 0, 3);
        gridPane.add(labelDeus, 0, 5);
        gridPane.add(labelLicenca, 0, 6);

        // Height -1 sizes the scene to the grid's preferred height at a fixed width of 500.
        Scene scene = new Scene(gridPane, 500, -1);
        setScene(scene);
        // Loaded from the classpath; this window uses the logo image rather than the configuration
        // icon.
        Image icon = new Image(getClass().getResourceAsStream("/img/logo.jpg"));
        this.setIconified(false);
        getIcons().add(icon);
    }
}
