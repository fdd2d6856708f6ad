package com.vmware.o11n.controlcenter.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@RequestMapping("/fs")
public class FileSystemController {

	@Autowired
	private FileSystemBrowser browser;

	@RequestMapping(method = RequestMethod.GET, value = "/")
	@ResponseBody
	public Map<String, String> listRoots(UriComponentsBuilder b) {
		// The template is appended to the builder Spring derives from the current request, so the
		// links keep the caller's host and context path.
		b.path("/fs/{root}");

		Map<String, String> res = new HashMap<String, String>();

		Collection<String> roots = browser.listRoots();
		for (String root : roots) {
			res.put(root, b.buildAndExpand(root).toString());
		}

		return res;
	}

	@RequestMapping(method = RequestMethod.GET, value = "/{root}/**", produces = { MediaType.APPLICATION_JSON_VALUE,
			MediaType.APPLICATION_OCTET_STREAM_VALUE })
	@ResponseBody
	public Object list(@PathVariable String root, HttpServletRequest req, HttpServletResponse res, @RequestParam(required = false) String content,
			UriComponentsBuilder b) throws IOException {
		// The extracted part keeps its leading slash, for example "/a/b".
		String path = extractPath(root, req);
		// Decoding happens before browser.path, so the containment check sees the decoded name.
		path = decode(path);
		File f = browser.path(root, path);
		if (!f.exists()) {
			res.sendError(404);
			return null;
		} else if (f.isDirectory()) {
			return process(root, path, browser.dir(root, path), b);
		} else {
			// With content=gz the file is compressed straight into the response. Returning null
			// keeps Spring from writing anything after the stream.
			if (StringUtils.equals("gz", content)) {
				res.setHeader("Content-Disposition", "attachment;filename=\"" + f.getName() + ".gz\"");

				GZIPOutputStream gz = new GZIPOutputStream(res.getOutputStream());
				FileInputStream in = new FileInputStream(f);
				try {
					IOUtils.copy(in, gz);
				} finally {
					IOUtils.closeQuietly(in);
					// Closing the gzip stream writes its trailer; without it the download is
					// truncated.
					gz.close();
				}

				return null;
			}
			// Any other non-null value, even an empty one, sends the raw file as an attachment.
			if (content != null) {
				res.setHeader("Content-Disposition", "attachment;filename=\"" + f.getName() + "\"");
				return new FileSystemResource(f);
			} else {
				return browser.file(root, path);
			}
		}
	}

	private String decode(String path) {
		try {
			return URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// won't happen
			return path;
		}
	}

	/**
	 * Builds links that decode() can reverse. For root "logs" and path "/a/", the trailing slash
	 * is removed and the first template gives "/fs/logs/a/x.log" for "x.log". An empty path gives
	 * "/fs/logs/x.log".
	 */
	private Listing process(String root, String path, Listing listing, UriComponentsBuilder b) {
		// fix up the links
		path = StringUtils.removeEnd(path, "/");
		if (path.length() == 0 || path.startsWith("/")) {
			b.path("/fs/{root}{path}/{file}");
		} else {
			b.path("/fs/{root}/{path}/{file}");
		}

		for (FileObject fo : listing.getFiles()) {
			// URLEncoder turns, for example, a space into "+", which URLDecoder in decode() turns
			// back when the link is followed.
			fo.setHref(b.buildAndExpand(root, path, encode(fo.getName())).toString());
		}

		for (DirObject d : listing.getDirs()) {
			d.setHref(b.buildAndExpand(root, path, encode(d.getName())).toString());
		}

		// An empty file part gives the directory's own link with a trailing slash, for example
		// "/fs/logs/a/".
		listing.setHref(b.buildAndExpand(root, path, "").toString());
		return listing;
	}

	private String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// won't happen
			return name;
		}
	}

	private String extractPath(String root, HttpServletRequest req) {
		String path = (String) req.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
		// Keeps everything after the root name segment that follows the "/fs/" prefix. For example,
		// "/fs/logs/a/b" with root "logs" gives "/a/b".
		int start = path.indexOf("/fs/" + root) + "/fs/".length();
		path = path.substring(start + root.length());
		return path;
	}

}
