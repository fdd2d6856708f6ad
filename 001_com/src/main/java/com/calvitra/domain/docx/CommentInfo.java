/*
 * Creates Word comments with docx4j, together with the three markers that tie each comment to
 * document text. createComment appends a new comment to the given Comments part, taking its id
 * from a static counter. The constructor then builds a range start, range end and run reference
 * that share that id, for the caller to place around and after the commented content.
 */
package com.calvitra.domain.docx;

import java.math.BigInteger;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.R;

public class CommentInfo {
    /**
     * Field initializers run before the constructor body, and the static factory is already set
     * during class initialization.
     */
    private final CommentRangeStart commentRangeStart = factory.createCommentRangeStart();
    private final CommentRangeEnd commentRangeEnd;
    private final R.CommentReference commentRef;

    public CommentInfo(Comments.Comment comment) {
        commentRangeStart.setId(comment.getId());
        commentRangeEnd = factory.createCommentRangeEnd();
        commentRangeEnd.setId(comment.getId());
        commentRef = factory.createRCommentReference();
        commentRef.setId(comment.getId());
    }

    public CommentRangeStart getCommentRangeStart() {
        return commentRangeStart;
    }

    public CommentRangeEnd getCommentRangeEnd() {
        return commentRangeEnd;
    }

    public R.CommentReference getCommentReference() {
        return commentRef;
    }

    static ObjectFactory factory = Context.getWmlObjectFactory();
    /**
     * Seeded from the clock and shared by every call, so ids keep rising across comments within a
     * run.
     */
    static BigInteger commentId = BigInteger.valueOf(System.currentTimeMillis());

    public static CommentInfo createComment(Comments comments, String author, String message) {
        Comments.Comment comment = factory.createCommentsComment();
        // The current value is used before the increment: if the counter holds 1000, this comment
        // gets 1000 and the next one gets 1001.
        synchronized (CommentInfo.class) {
            comment.setId(commentId);
            comments.getComment().add(comment);
            commentId = commentId.add(BigInteger.ONE);
        }

        // A null author leaves the attribute unset.
        if(author != null) {
            comment.setAuthor(author);
        }

        // create the <w:p> object inside the <w:comment> element
        org.docx4j.wml.P commentP = factory.createP();
        comment.getContent().add(commentP);

        // create the <w:r> object inside the <w:p> object
        org.docx4j.wml.R commentR = factory.createR();
        commentP.getContent().add(commentR);

        // Each line becomes its own Text, with a Br between lines, e.g. "a\nb" gives Text a, Br,
        // Text b. split drops trailing empty strings, so a final newline adds no break.
        final String[] msgLines = message.split("\n");
        for (int i = 0; i < msgLines.length ; i++){
            org.docx4j.wml.Text commentText = factory.createText();
            commentR.getContent().add(commentText);
            commentText.setValue(msgLines[i]);
            if(i < msgLines.length - 1) {
                commentR.getContent().add(factory.createBr());
            }
        }

        return new CommentInfo(comment);
    }
}
