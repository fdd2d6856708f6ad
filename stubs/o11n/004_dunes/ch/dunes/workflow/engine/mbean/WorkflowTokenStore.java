// Stand-in for the server's object factory as used to resume workflows: queries the workflow token table and adopts tokens
// through the runtime service.
package ch.dunes.workflow.engine.mbean;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionIn;
import ch.dunes.query.QueryNot;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.service.domain.VmoWorkflowtoken;
import com.vmware.o11n.service.repository.WorkflowTokenRepository;
import com.vmware.o11n.service.workflow.runtime.IWorkflowRuntimeService;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.domain.Specifications;

public class WorkflowTokenStore implements WorkflowResumeProcessor.ResumeFactory {
    private final WorkflowTokenRepository tokens;
    private final IWorkflowRuntimeService runtime;

    public WorkflowTokenStore(WorkflowTokenRepository tokens, IWorkflowRuntimeService runtime) {
        this.tokens = tokens;
        this.runtime = runtime;
    }

    @Override
    public DunesQueryResult findForQuery(String type, DunesQuery query) throws DunesServerException {
        // Only the workflow token type is answered in this stub; any other type throws, whereas
        // the server's object factory finds objects of many types.
        if (!"WorkflowToken".equals(type)) {
            throw new DunesServerException("Unsupported type " + type);
        }
        List<Object> found = new ArrayList<Object>();
        for (VmoWorkflowtoken token : tokens.findAll(toSpecification(query.getQueryElement()))) {
            found.add(token.toModel());
        }
        return new DunesQueryResult(found, found.size());
    }

    private static Specification<VmoWorkflowtoken> toSpecification(final Object element) throws DunesServerException {
        if (element instanceof QueryNot) {
            return Specifications.not(toSpecification(((QueryNot) element).getElement()));
        }
        if (element instanceof QueryExpressionIn) {
            final QueryExpressionIn<?> in = (QueryExpressionIn<?>) element;
            return new Specification<VmoWorkflowtoken>() {
                @Override
                public Predicate toPredicate(Root<VmoWorkflowtoken> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    return root.get(in.getField()).in(in.getValues().toArray());
                }
            };
        }
        // Only a negation or an in-list of values is turned into a query here; any other query
        // element throws instead of being run.
        throw new DunesServerException("Unsupported query element " + element);
    }

    @Override
    public boolean adoptWorkflowToken(String tokenId, String newInstanceId, String oldInstanceId) {
        return runtime.adoptWorkflowToken(tokenId, newInstanceId, oldInstanceId);
    }
}
