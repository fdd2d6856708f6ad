/*
 * Accepts multipart POSTs at /storeWatchwordData carrying a watchword term, its replacement text
 * and the sentence it appears in. All three values are passed unchanged to WatchwordService for
 * storage, and the response has an empty body.
 */
package com.calvitra.vtwatchwords.controller;

import com.calvitra.vtwatchwords.service.WatchwordService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class WatchwordsDataIngressController {

    @Autowired
    private WatchwordService watchwordService;

    public WatchwordsDataIngressController() { }

    /**
     * The headers condition matches only multipart content types; all three parameters are
     * required, so Spring rejects a request missing any of them before the service runs.
     */
    @PostMapping(value = "/storeWatchwordData", headers = "content-type=multipart/*")
    @ResponseBody
    public void storeWatchwordData(@RequestParam("termToReplace") String termToReplace,
                                   @RequestParam("replacementText") String replacementText,
                                   @RequestParam("sentence") String sentence) {
        watchwordService.storeWatchwordsData(termToReplace, replacementText, sentence);
    }
}
