/*
 * Stores uploads in two steps. The stream upload writes one or more chunks into tmp/{id} under the
 * upload directory, and the file upload then moves that temporary file into the upload directory
 * itself and records it in meta_file. Both steps, like any other caller, locate files through
 * getPath, which resolves against the setting file.upload.dir. checkType stands on its own and is
 * not called here.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.app.AppSettings;
import cn.dralevia.core.config.DraleviaConstant;
import cn.dralevia.core.data.MetaFile;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 上传的文件放在 file.upload.dir 下，meta_file 记录其名称、类型、相对路径和大小。
 */
public class MetaFileService {

    public Path getPath(String filePath) {
        // The setting falls back to "upload", which is resolved against the process working
        // directory.
        return Path.of(AppSettings.get().get("file.upload.dir", "upload")).resolve(filePath);
    }

    /**
     * file.upload.types 列出允许的 MIME 类型（可写 image/* 这样的通配），为空时不限制。
     */
    public void checkType(String fileType) {
        List<String> types = AppSettings.get().getList("file.upload.types");
        boolean allowed = types.isEmpty() || types.stream().anyMatch(type -> type.equals(fileType)
                || type.endsWith("/*") && fileType.startsWith(type.substring(0, type.length() - 1)));
        if (!allowed) {
            throw new IllegalArgumentException("不允许上传该类型的文件：" + fileType);
        }
    }

    /**
     * 把流写入临时文件 tmp/{id} 的 offset 处（offset 为 0 时重写），size 小于 0 时写到流结束。
     */
    public File upload(InputStream in, long offset, long size, String id) throws IOException {
        // createDirectories also succeeds when tmp already exists.
        Path tmp = Files.createDirectories(getPath("tmp")).resolve(id);
        try (in; FileChannel channel = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            if (offset == 0) {
                // A restart at offset 0 must not keep the tail of an earlier, longer attempt.
                channel.truncate(0);
            }
            // FileChannel transfers nothing when the offset is past the file's current size, so
            // chunks must arrive in order, each starting where the file ends.
            channel.transferFrom(Channels.newChannel(in), offset, size < 0 ? Long.MAX_VALUE : size);
        }
        return tmp.toFile();
    }

    /**
     * 把临时文件移入上传目录（文件名沿用临时名，加上原扩展名），写入 meta_file，metaFile 随之得到 id。
     */
    public void upload(File file, MetaFile metaFile) throws IOException {
        String extension = FilenameUtils.getExtension(metaFile.getFileName());
        // For a temporary file "abc" and the name "report.pdf" this gives "abc.pdf"; with no
        // extension it stays "abc".
        String filePath = file.getName() + (StrUtil.isBlank(extension) ? "" : "." + extension);
        Path target = getPath(filePath);
        Files.move(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        // The size is read from the moved file, so it counts what was really written.
        long size = Files.size(target);
        metaFile.setFilePath(filePath);
        metaFile.setFileSize(size);
        metaFile.setFileSizeText(FileUtils.byteCountToDisplaySize(size));
        Query.of(DraleviaConstant.TABLE_META_FILE).insert(metaFile);
    }
}
