package jp.co.cyberagent.uchihime.Social;

import androidx.core.content.FileProvider;

/**
 * 添付ファイルをcontent URIで渡すプロバイダ（authority: パッケージ名 + ".provider"）
 */
public class UnityContentProvider extends FileProvider {
}
